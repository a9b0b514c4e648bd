;; Runs the database layer against H2 and against a MariaDB server reached through both the mariadb
;; and the mysql engine names. Each test swaps config/env with with-redefs and opens the pool
;; inside with-db, which closes it even when an assertion throws. H2 tests get a fresh temporary
;; directory, so no database file is shared between tests or runs. The tests cover the JDBC URL
;; each setting produces, duplicate-key detection, CLOB and date conversion, the integrant key, the
;; backup taken by init and the H2 1.4.200 upgrade.
(ns lorvanor.database.db-test
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [clojure.test :refer [deftest is testing]]
            [codescene.features.components.db :as db-component]
            [integrant.core :as ig]
            [lorvanor.config :as config]
            [lorvanor.database.db :as db])
  (:import [java.nio.file Files]
           [java.nio.file.attribute FileAttribute]
           [java.sql SQLException]
           [java.util Properties]
           [org.h2.tools Restore Upgrade]))

;; Each call makes a new directory, so the file db inside it never exists beforehand.
(defn- fresh-path []
  (str (Files/createTempDirectory "lorvanor" (make-array FileAttribute 0)) "/db"))

;; MariaDB's database and user are made by .ci/run; mysql reaches the same server.
(defn- settings [engine]
  (merge {:codescene-db-engine engine :codescene-db-user "lorvanor" :codescene-db-password "lorvanor"
          :codescene-max-pool-size "10"}
         (if (= engine "h2")
           {:codescene-db-path (fresh-path)}
           {:codescene-db-host "localhost" :codescene-db-name "lorvanor_test"})))

;; The form yields the body's last value, which lets a test carry the datasource out and check it
;; after ds-close.
(defmacro with-db [[spec env] & body]
  `(with-redefs [config/env ~env]
     (let [~spec (db/init)]
       (try ~@body (finally (db/ds-close))))))

(defn- h2-file [path]
  {:dbtype "h2" :dbname path :user "lorvanor" :password "lorvanor"})

(deftest pool-for-each-engine-spots-duplicate-keys
  (doseq [engine ["h2" "mariadb" "mysql"]]
    (testing engine
      (let [ds (with-db [spec (settings engine)]
                 (is (str/starts-with? (.getJdbcUrl (:datasource spec)) (str "jdbc:" engine ":")))
                 ;; No TLS protocols are set, so the URL names none.
                 (is (not (str/includes? (.getJdbcUrl (:datasource spec)) "enabledTLSProtocols")))
                 ;; The MariaDB database outlives a run, unlike H2's fresh path, so a table left by
                 ;; an earlier run is dropped first.
                 (jdbc/execute! spec ["DROP TABLE IF EXISTS dup_test"])
                 (jdbc/execute! spec ["CREATE TABLE dup_test (id INT PRIMARY KEY)"])
                 (jdbc/insert! spec :dup_test {:id 1})
                 (is (db/duplicate-entry-err? (try (jdbc/insert! spec :dup_test {:id 1})
                                                   (catch SQLException e e))))
                 (:datasource spec))]
        (is (.isClosed ds)))))
  ;; An SQLException with state 42000 and code 1064 must not count as a duplicate.
  (is (not (db/duplicate-entry-err? (SQLException. "syntax" "42000" 1064)))))

(deftest jndi-wins-over-env
  ;; src/test/jndi binds empear.maxpoolsize to 3.
  (with-db [spec (settings "h2")]
    ;; The 3 from JNDI beats the pool size of 10 that settings puts in env.
    (is (= 3 (.getMaximumPoolSize (:datasource spec))))))

(deftest query-logging-through-p6spy
  (with-db [spec (assoc (settings "h2") :codescene-log-db-query "true")]
    (is (str/starts-with? (.getJdbcUrl (:datasource spec)) "jdbc:p6spy:h2:"))
    (jdbc/query spec ["SELECT 'logged-by-p6spy'"])
    ;; The selected literal must appear in target/spy.log once the query has gone through the p6spy
    ;; URL.
    (is (str/includes? (slurp "target/spy.log") "logged-by-p6spy"))))

(deftest transactional-queries-convert-clobs-keys-and-dates
  (with-db [spec (settings "h2")]
    (jdbc/execute! spec ["CREATE TABLE notes (id INT AUTO_INCREMENT PRIMARY KEY, body CLOB, added DATE)"])
    ;; The first AUTO_INCREMENT id in a new table is 1, taken from the first row of keys that
    ;; insert! returns.
    (is (= 1 (db/auto-generated-key-from
              (first (jdbc/insert! spec :notes {:body "first" :added (db/string->sql-date "2020-01-31")})))))
    (jdbc/insert! spec :notes {:body "second"})
    (let [query   (fn [{:keys [connection]}] (jdbc/query connection ["SELECT * FROM notes ORDER BY id"]))
          convert (fn [_ row] [(db/declob (:body row)) (some-> (:added row) db/sql-date->string)])]
      (is (= [["first" "2020-01-31"] ["second" nil]] (db/transactional-query spec query convert)))
      (is (= ["first" "2020-01-31"] (db/transactional-single-query spec query convert)))
      ;; A query that yields no rows gives nil rather than throwing.
      (is (nil? (db/transactional-single-query spec (constantly []) convert)))))
  ;; A day-first date throws, while 2020-01-31 converts and comes back unchanged above.
  (is (thrown? IllegalArgumentException (db/string->sql-date "31/01/2020"))))

(deftest as-int-takes-nil-integers-and-strings
  ;; nil gives 0, an integer passes through and "7" is parsed to 7; non-numeric text throws.
  (is (= [0 5 7] (map db/as-int [nil 5 "7"])))
  (is (thrown? NumberFormatException (db/as-int "seven"))))

(deftest engine-predicates
  ;; A nil engine counts as external, so in all three cases external-db? is the opposite of h2-db?.
  (doseq [[engine h2?] [["h2" true] ["mariadb" false] [nil false]]]
    (with-redefs [config/env {:codescene-db-engine engine}]
      (is (= h2? (db/h2-db?)))
      (is (= (not h2?) (db/external-db?))))))

(deftest db-source-for-integrant
  (with-db [spec (settings "h2")]
    ;; init-key returns a function; calling it must give the same spec that init returned.
    (is (= spec ((ig/init-key ::db/db-source {})))))
  ;; Code that dispatches on the component's source key finds db-source through this derivation.
  (is (isa? ::db/db-source ::db-component/source)))

(deftest init-backs-up-h2-only
  (let [env      (settings "h2")
        backup   (io/file (str (:codescene-db-path env) ".backup.zip"))
        restored (fresh-path)]
    (with-db [spec env]
      (jdbc/execute! spec ["CREATE TABLE kept (id INT)"])
      (jdbc/insert! spec :kept {:id 7}))
    ;; Opening the pool again runs init on the file that now holds the table, so the backup
    ;; restored below has the row.
    (with-db [_ env])
    ;; The backup holds the file "db", restored here beside another fresh "db".
    (Restore/execute (str backup) (.getParent (io/file restored)) nil)
    (is (= [{:id 7}] (jdbc/query (h2-file restored) ["SELECT id FROM kept"])))
    (io/delete-file backup)
    ;; The MariaDB settings merged over the H2 path must make init skip the backup, so the deleted
    ;; zip stays gone.
    (with-db [_ (merge env (settings "mariadb"))])
    (is (not (.exists backup)))))

(deftest upgrade-if-required-upgrades-old-h2-files
  (let [env  (settings "h2")
        path (:codescene-db-path env)
        old  (Upgrade/loadH2 200)]
    (with-open [c (.connect old (str "jdbc:h2:file:" path)
                            (doto (Properties.) (.setProperty "user" "lorvanor") (.setProperty "password" "lorvanor")))]
      (.execute (.createStatement c) "CREATE TABLE old_rows (id INT); INSERT INTO old_rows VALUES (1), (2)"))
    (Upgrade/unloadH2 old)
    (with-redefs [config/env env]
      (db/upgrade-if-required))
    ;; The renamed .bak file is the mark the upgrade leaves behind.
    (is (.exists (io/file (str path ".mv.db.before-upgrade"))))
    (is (= [{:id 1} {:id 2}] (jdbc/query (h2-file path) ["SELECT id FROM old_rows ORDER BY id"]))))
  ;; With no .mv.db at the path, nothing is upgraded, the call returns nil and no file appears.
  (testing "a fresh path upgrades nothing"
    (let [env (settings "h2")]
      (with-redefs [config/env env]
        (is (nil? (db/upgrade-if-required))))
      (is (not (.exists (io/file (str (:codescene-db-path env) ".mv.db"))))))))
