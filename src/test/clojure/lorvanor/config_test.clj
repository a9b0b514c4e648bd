;; Checks that a system property set while the program runs reaches the JDBC URL of the pool that
;; get-db-spec builds, then closes that pool. The properties are cleared in finally, whether or not
;; the check passes.
(ns lorvanor.config-test
  (:require [clojure.string :as str]
            [clojure.test :refer [deftest is]]
            [lorvanor.database.db :as db]))

(deftest system-property-reaches-get-db-spec
  (let [path  (str (System/getProperty "java.io.tmpdir") "/lorvanor-config-" (System/nanoTime) "/db")
        props {"codescene.db.engine" "h2" "codescene.db.path" path "codescene.db.user" "sa"
               "codescene.db.password" "sa" "codescene.max.pool.size" "2"}]
    (doseq [[k v] props] (System/setProperty k v))
    ;; env is computed once when the namespace loads, so without this reload the new properties
    ;; would not be in it; the second reload rebuilds env without them for later tests.
    (require 'lorvanor.config :reload)
    (try
      (let [ds (:datasource (db/get-db-spec))]
        (is (str/includes? (.getJdbcUrl ds) path))
        (.close ds))
      (finally
        (doseq [k (keys props)] (System/clearProperty k))
        (require 'lorvanor.config :reload)))))
