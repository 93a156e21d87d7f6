-- Example configuration and source data: a consolidation-fed model (pa_m1) and a ledger-fed model (pa_m2).
INSERT INTO t_bos_entityobject VALUES ('bos_org','bos_org'), ('bd_period','bd_period'), ('bd_accountview','bd_accountview');
INSERT INTO t_bd_period VALUES (3001,'2024M01',2024,1,202401,1), (3002,'2024M02',2024,1,202402,1);
INSERT INTO t_bd_accountview VALUES (901,'1001','Cash','1'), (902,'6001','Revenue','-1');
INSERT INTO t_gl_assist_bd VALUES (1,0,'bd_customer',0);
INSERT INTO t_pa_dimension VALUES (101,'org','Organisation','1','bos_org',NULL), (102,'period','Period','1','bd_period',1),
  (103,'account','Account','2','bd_accountview',10), (104,'bcmentity','BCM entity','2',NULL,NULL),
  (105,'bcmyear','BCM year','2',NULL,NULL), (106,'bcmperiod','BCM period','2',NULL,NULL),
  (111,'scene','Scene','1',NULL,NULL), (112,'glaccount','Ledger account','1','bd_accountview',10);
INSERT INTO t_pa_measure VALUES (201,'amount','Amount','1','2',NULL,NULL,NULL), (202,'occur','Occurred','1','2',NULL,NULL,NULL),
  (211,'endlocal','Ending balance','1','1',NULL,NULL,NULL), (212,'debitlocal','Debit','1','1',NULL,NULL,NULL),
  (213,'dcamount','Balance by direction','1','1',NULL,NULL,NULL);
INSERT INTO t_pa_measure_bcmmemberentry VALUES (1,201,1,'ChangeType','EndingBalance'), (2,202,1,'ChangeType','Current');
INSERT INTO t_pa_analysismodel VALUES (1,'M1','Consolidation model','t_pa_m1'), (2,'M2','Ledger model','t_pa_m2');
INSERT INTO t_pa_analysismodel_dimension_entry VALUES (1,1,1,101,'0'), (2,1,2,102,'1'), (3,1,3,103,'2'), (4,1,4,104,''), (5,1,5,105,''),
  (6,1,6,106,''), (11,2,1,101,'0'), (12,2,2,102,'1'), (13,2,3,112,'2'), (14,2,4,111,'');
INSERT INTO t_pa_analysismodel_measure_entry VALUES (1,1,1,201), (2,1,2,202), (11,2,1,211), (12,2,2,212), (13,2,3,213);
INSERT INTO t_bcm_model VALUES (501,'BCM01');
INSERT INTO t_bcm_dimension VALUES (601,'Scenario'), (602,'Account');
INSERT INTO t_pa_datasourceconfig VALUES (401,'DS_BCM','bcm','{"system":501}',NULL), (402,'DS_GL','gl_balance',NULL,11);
INSERT INTO t_pa_datasourceconfig_entryentityfilterapi VALUES
  (1,401,1,601,'{"members":[{"number":"Actual","scope":"10"}]}'),
  (2,401,2,602,'{"members":[{"number":"1001","scope":"10"},{"number":"6001","scope":"10"}]}');
INSERT INTO t_pa_mappingrelation VALUES (801,'MAP_ORG'), (802,'MAP_PERIOD');
INSERT INTO t_pa_mappingrelation_sourcedim VALUES (1,801,1,104), (2,802,1,105), (3,802,2,106);
INSERT INTO t_pa_mappingrelation_entryentity VALUES (1,801,1,'E01',1001), (2,801,2,'E02',1002), (3,802,1,'2024_M01',3001), (4,802,2,'2024_M02',3002);
INSERT INTO t_faf_cmdimmapping VALUES (1,103,501,11,'Account','bd_accountview'), (2,104,501,12,'Entity',''), (3,105,501,13,'Year',''),
  (4,106,501,14,'Period','');
INSERT INTO t_pa_datasyncscheme VALUES (701,'SYNC_BCM',1,'1',401), (702,'SYNC_GL',2,'1',402);
INSERT INTO t_pa_datasyncscheme_dimensionmapentry VALUES (1,701,1,101,'2',NULL,NULL,801), (2,701,2,102,'2',NULL,NULL,802),
  (3,701,3,103,'1','Account',NULL,NULL), (4,701,4,104,'1','Entity',NULL,NULL), (5,701,5,105,'1','Year',NULL,NULL),
  (6,701,6,106,'1','Period',NULL,NULL), (11,702,1,101,'1','org',NULL,NULL), (12,702,2,102,'1','period',NULL,NULL),
  (13,702,3,112,'1','account',NULL,NULL), (14,702,4,111,'3',NULL,'ACT',NULL);
INSERT INTO t_pa_datasyncscheme_measuremapentry VALUES (1,701,1,201,'3',NULL), (2,701,2,202,'3',NULL), (11,702,1,211,'3',NULL),
  (12,702,2,212,'3',NULL), (13,702,3,213,'2','account.dc == ''1'' ? debitlocal - creditlocal : creditlocal - debitlocal');
-- model tables
CREATE TABLE t_pa_m1 (fid BIGINT PRIMARY KEY, foperationstatus INT DEFAULT 0, fcollectstatus INT DEFAULT 1, fdimhash VARCHAR(64),
  forg BIGINT, fperiod BIGINT, faccount BIGINT, fbcmentity VARCHAR(64), fbcmyear VARCHAR(64), fbcmperiod VARCHAR(64),
  famount DECIMAL(23,10), foccur DECIMAL(23,10), fimportbatch VARCHAR(64), fcreatetime TIMESTAMP);
CREATE TABLE t_pa_m1_d (fid BIGINT PRIMARY KEY, foperationstatus INT DEFAULT 0, fcollectstatus INT DEFAULT 0, fdimhash VARCHAR(64),
  forg BIGINT, fperiod BIGINT, faccount BIGINT, fbcmentity VARCHAR(64), fbcmyear VARCHAR(64), fbcmperiod VARCHAR(64),
  famount DECIMAL(23,10), foccur DECIMAL(23,10), fsummaryid BIGINT DEFAULT 0, fdatastatus INT DEFAULT 0, fdel INT DEFAULT 0,
  fsituationtype INT DEFAULT 0, foffstatus INT DEFAULT 0, fsourceformid VARCHAR(64), fcreatetime TIMESTAMP, fcreatestamp BIGINT);
CREATE TABLE t_pa_m2 (fid BIGINT PRIMARY KEY, foperationstatus INT DEFAULT 0, fcollectstatus INT DEFAULT 1, fdimhash VARCHAR(64),
  forg BIGINT, fperiod BIGINT, fglaccount BIGINT, fscene VARCHAR(64), fendlocal DECIMAL(23,10), fdebitlocal DECIMAL(23,10),
  fdcamount DECIMAL(23,10), fimportbatch VARCHAR(64), fcreatetime TIMESTAMP);
CREATE TABLE t_pa_m2_d (fid BIGINT PRIMARY KEY, foperationstatus INT DEFAULT 0, fcollectstatus INT DEFAULT 0, fdimhash VARCHAR(64),
  forg BIGINT, fperiod BIGINT, fglaccount BIGINT, fscene VARCHAR(64), fendlocal DECIMAL(23,10), fdebitlocal DECIMAL(23,10),
  fdcamount DECIMAL(23,10), fsummaryid BIGINT DEFAULT 0, fsourceformid VARCHAR(64), fcreatetime TIMESTAMP, fcreatestamp BIGINT);
-- source data of the host stand-ins
CREATE TABLE t_bcm_celldata (fmodel VARCHAR(64), fscenario VARCHAR(64), fyear VARCHAR(64), fperiod VARCHAR(64), fentity VARCHAR(64),
  faccount VARCHAR(64), fchangetype VARCHAR(64), fmoney DECIMAL(23,10));
INSERT INTO t_bcm_celldata VALUES ('BCM01','Actual','2024','M01','E01','1001','EndingBalance',100), ('BCM01','Actual','2024','M01','E01','1001','Current',10),
  ('BCM01','Actual','2024','M02','E01','1001','EndingBalance',120), ('BCM01','Actual','2024','M02','E01','1001','Current',20),
  ('BCM01','Actual','2024','M01','E02','6001','EndingBalance',300), ('BCM01','Actual','2024','M01','E02','6001','Current',30),
  ('BCM01','Actual','2024','M02','E02','6001','EndingBalance',340), ('BCM01','Actual','2024','M02','E02','6001','Current',40),
  ('BCM01','Budget','2024','M01','E01','1001','EndingBalance',999);
CREATE TABLE t_gl_balance (forg BIGINT, fperiod BIGINT, faccount BIGINT, faccounttable BIGINT, fbooktype BIGINT, fcurrency BIGINT,
  fassgrp BIGINT, fbeginlocal DECIMAL(23,10), fdebitlocal DECIMAL(23,10), fcreditlocal DECIMAL(23,10), fendlocal DECIMAL(23,10));
INSERT INTO t_gl_balance VALUES (1001,3001,901,10,11,1,0,0,50,20,30), (1001,3001,901,10,11,1,0,0,5,0,5), (1001,3001,902,10,11,1,0,0,0,70,-70),
  (1002,3001,901,10,11,1,0,0,40,0,40), (1001,3002,901,10,11,1,0,30,10,5,35), (1002,3002,902,10,11,1,0,0,2,9,-7),
  (1001,3001,901,99,11,1,0,0,1000,0,1000);
