;; Backs an H2 database up with H2's own BACKUP, to a zip beside its file that H2's Restore tool
;; reads back. MySQL and MariaDB keep their data on a server, so nothing is done for them.
(ns lorvanor.database.h2-db-backup
  (:require [clojure.java.jdbc :as jdbc]
            [taoensso.timbre :as log]))

(defn run [spec]
  (jdbc/with-db-connection [db spec]
    (when (= "H2" (.getDatabaseProductName (.getMetaData (jdbc/db-connection db))))
      ;; DATABASE_PATH() is the file's path without its .mv.db extension.
      (let [path   (:path (first (jdbc/query db ["SELECT DATABASE_PATH() AS path"])))
            backup (str path ".backup.zip")]
        (log/info "Backing up the database to" backup)
        (jdbc/execute! db ["BACKUP TO ?" backup])))))
