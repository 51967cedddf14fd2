/*
 * Holds one process entry for sorting: its entry id, its process sequence and process number as
 * ints, and a result position. The constructor sets only the first three, so seq stays 0 until
 * setSeq is called.
 */
package kd.mmc.sfc.opplugin.xmanuftech.bean;

/**
 * 工序分录排序用的数据：分录id、工序序列、工序号及排序后的序号
 */
public class SortBean {

    private Long id;
    private int oprparent;
    private int oprno;
    private int seq;
    
    public SortBean(Long id,int oprparent,int oprno){
        this.id= id;
        this.oprparent =oprparent;
        this.oprno = oprno;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getOprparent() {
        return oprparent;
    }

    public void setOprparent(int oprparent) {
        this.oprparent = oprparent;
    }

    public int getOprno() {
        return oprno;
    }

    public void setOprno(int oprno) {
        this.oprno = oprno;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
    
}
