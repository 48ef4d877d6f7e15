CREATE TABLE IF NOT EXISTS t_bas_filepathmapping (ffileid VARCHAR(255), fpath VARCHAR(2000));
CREATE TABLE IF NOT EXISTS t_bas_printtplinfo (fid BIGINT PRIMARY KEY, fprinttplid VARCHAR(64), fbillformid VARCHAR(255), fnumber VARCHAR(255), fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fmodifierid BIGINT, fcreatorid BIGINT, fenable VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_bas_printtplinfo_l (fpkid VARCHAR(64) PRIMARY KEY, fid VARCHAR(64), flocaleid VARCHAR(16), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_meta_scriptrelpage (fid BIGINT PRIMARY KEY, fpageid VARCHAR(64), fscriptid VARCHAR(255), fenable VARCHAR(1))
