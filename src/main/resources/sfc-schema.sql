-- Tables and columns that the daily plan queries of MROManuftechValidator read.
CREATE TABLE IF NOT EXISTS t_sfc_dailyplan_new (fid BIGINT PRIMARY KEY, fbillno VARCHAR(80), ftaskname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_sfc_dpentry_opr (fentryid BIGINT PRIMARY KEY, fid BIGINT, fsrcbillid BIGINT, fsrcbillentryid BIGINT, ftechno VARCHAR(80), fprocessgroupid BIGINT);
CREATE TABLE IF NOT EXISTS t_sfc_dpsubentry_rpt (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT, freportbegintime TIMESTAMP, freportendtime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_sfc_mromanftechentry (fentryid BIGINT PRIMARY KEY, foprno VARCHAR(80));
CREATE TABLE IF NOT EXISTS t_mpdm_progroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80));
