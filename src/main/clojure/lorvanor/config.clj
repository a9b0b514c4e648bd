;; The app's settings as one map: environment variables and Java system properties, keys
;; keywordized so that CODESCENE_DB_ENGINE and codescene.db.engine both give :codescene-db-engine.
;; Values stay strings. A system property wins over an environment variable of the same key.
(ns lorvanor.config
  (:require [clojure.string :as str]))

(defn- keywordize [k]
  (keyword (str/replace (str/lower-case k) #"[_.]" "-")))

(def env
  (into {}
        (map (fn [[k v]] [(keywordize k) v]))
        (concat (System/getenv) (System/getProperties))))
