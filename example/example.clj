;; The caller's part, once, against the H2 database that the settings in the environment name
;; (see the README's example command).
(require '[clojure.java.jdbc :as jdbc]
         '[integrant.core :as ig]
         '[lorvanor.database.db :as db])

;; Converts an H2 1.4.200 file to the current format; on a path with no file yet it does nothing
;; and returns nil.
(db/upgrade-if-required)
(db/init)

;; The key's init returns a function, and calling it gives the same spec that init built.
(def spec ((ig/init-key :lorvanor.database.db/db-source {})))

(jdbc/execute! spec ["CREATE TABLE notes (id INT PRIMARY KEY, body CLOB, added DATE)"])
;; The second row leaves :added out, so its DATE is NULL, which some-> in readable passes on as
;; nil.
(jdbc/insert-multi! spec :notes [{:id 1 :body "a clob of text" :added (db/string->sql-date "2026-12-23")}
                                 {:id 2 :body "no date"}])

(defn- all-notes [{:keys [connection]}]
  (jdbc/query connection ["SELECT * FROM notes ORDER BY id"]))

(defn- readable [_ row]
  (assoc row :body (db/declob (:body row)) :added (some-> (:added row) db/sql-date->string)))

(println "notes:" (db/transactional-query spec all-notes readable))
(println "first note:" (db/transactional-single-query spec all-notes readable))

;; Id 1 is already taken, so the insert fails on the primary key and the predicate should print
;; true.
(try
  (jdbc/insert! spec :notes {:id 1 :body "again"})
  (catch java.sql.SQLException e
    (println "duplicate key?" (db/duplicate-entry-err? e))))

;; Closes the pool that init opened.
(db/ds-close)
