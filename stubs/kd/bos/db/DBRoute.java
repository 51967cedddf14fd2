// Stand-in for the host platform's database route.
package kd.bos.db;

public class DBRoute {

    /** Every route leads to the one database of the stand-in. */
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
