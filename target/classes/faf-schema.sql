-- Tables of the configuration entities the jobs read (entity X is table t_X, property p is column fp).
CREATE TABLE IF NOT EXISTS t_bos_entityobject (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_pa_dimension (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(128), fsystemsource VARCHAR(8),
  fdimensionsource VARCHAR(64) REFERENCES t_bos_entityobject(fid), fgroup BIGINT);
CREATE TABLE IF NOT EXISTS t_pa_measure (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(128), fmeasuretype VARCHAR(8),
  fsystemsource VARCHAR(8), fdimension BIGINT REFERENCES t_pa_dimension(fid), fdimensionattrnb VARCHAR(64), fbasemeasure BIGINT REFERENCES t_pa_measure(fid));
CREATE TABLE IF NOT EXISTS t_pa_measure_bcmmemberentry (fid BIGINT PRIMARY KEY, fparentid BIGINT REFERENCES t_pa_measure(fid), fseq INT,
  fbcmdimnumber VARCHAR(64), fbcmmember VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_pa_analysismodel (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(128), ftablenumber VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_pa_analysismodel_dimension_entry (fid BIGINT PRIMARY KEY, fparentid BIGINT REFERENCES t_pa_analysismodel(fid), fseq INT,
  fdimension BIGINT REFERENCES t_pa_dimension(fid), fnecessity_dim VARCHAR(8));
CREATE TABLE IF NOT EXISTS t_pa_analysismodel_measure_entry (fid BIGINT PRIMARY KEY, fparentid BIGINT REFERENCES t_pa_analysismodel(fid), fseq INT,
  fmeasure BIGINT REFERENCES t_pa_measure(fid));
CREATE TABLE IF NOT EXISTS t_bcm_model (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_bcm_dimension (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_pa_datasourceconfig (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fsourcetype VARCHAR(32), fparamsrc_tag VARCHAR(1000),
  faccountbookstype BIGINT);
CREATE TABLE IF NOT EXISTS t_pa_datasourceconfig_entryentityfilterapi (fid BIGINT PRIMARY KEY, fparentid BIGINT REFERENCES t_pa_datasourceconfig(fid),
  fseq INT, fbcmdimension BIGINT REFERENCES t_bcm_dimension(fid), ftextfilter_tag VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_pa_mappingrelation (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_pa_mappingrelation_sourcedim (fid BIGINT PRIMARY KEY, fparentid BIGINT REFERENCES t_pa_mappingrelation(fid), fseq INT,
  ffbasedataid BIGINT REFERENCES t_pa_dimension(fid));
CREATE TABLE IF NOT EXISTS t_pa_mappingrelation_entryentity (fid BIGINT PRIMARY KEY, fparentid BIGINT REFERENCES t_pa_mappingrelation(fid), fseq INT,
  fsourcevalue VARCHAR(255), ftargetid BIGINT);
CREATE TABLE IF NOT EXISTS t_pa_datasyncscheme (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fmodel BIGINT REFERENCES t_pa_analysismodel(fid),
  fenable VARCHAR(8), fdatasource BIGINT REFERENCES t_pa_datasourceconfig(fid));
CREATE TABLE IF NOT EXISTS t_pa_datasyncscheme_dimensionmapentry (fid BIGINT PRIMARY KEY, fparentid BIGINT REFERENCES t_pa_datasyncscheme(fid), fseq INT,
  fdimension BIGINT REFERENCES t_pa_dimension(fid), fdimensionselecttype VARCHAR(8), fdimensionfield VARCHAR(64), fdimdefaultvalue VARCHAR(64),
  fmappingrelationship BIGINT REFERENCES t_pa_mappingrelation(fid));
CREATE TABLE IF NOT EXISTS t_pa_datasyncscheme_measuremapentry (fid BIGINT PRIMARY KEY, fparentid BIGINT REFERENCES t_pa_datasyncscheme(fid), fseq INT,
  fmeasure BIGINT REFERENCES t_pa_measure(fid), fselecttype VARCHAR(8), fcondition VARCHAR(1000));
CREATE TABLE IF NOT EXISTS t_faf_cmdimmapping (fid BIGINT PRIMARY KEY, fdimension BIGINT REFERENCES t_pa_dimension(fid), fcmmodel BIGINT,
  fcmdimension BIGINT, fcmdimnumber VARCHAR(64), fmembermodel VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_bd_period (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fperiodyear INT, fperiodquarter INT, fperiodnumber INT, fperiodtype BIGINT);
CREATE TABLE IF NOT EXISTS t_bd_accountview (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fname VARCHAR(128), fdc VARCHAR(8));
CREATE TABLE IF NOT EXISTS t_gl_assist_bd (fid BIGINT PRIMARY KEY, fhg BIGINT, fasstype VARCHAR(64), fassval BIGINT);
