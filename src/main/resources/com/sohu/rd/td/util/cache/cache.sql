-- The table GenericObjectDBCache and TextDBCache use; name it as you pass it to their constructors.
CREATE TABLE IF NOT EXISTS cache (
  execute_time DATETIME NOT NULL,
  parameter TEXT NOT NULL,
  parameter_md5 CHAR(32) NOT NULL,
  data LONGBLOB,
  update_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (execute_time, parameter_md5)
);
