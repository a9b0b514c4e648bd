;; Turns a database file written by H2 1.4.200 into the format of the H2 2.x on the classpath,
;; through H2's own Upgrade. Upgrade reads the old H2 jar from the local Maven repository, where
;; the build puts it, exports the old file to a script and runs that into a new file.
(ns lorvanor.database.h2-db-upgrade
  (:require [clojure.java.io :as io]
            [taoensso.timbre :as log])
  (:import [java.util Properties]
           [org.h2.tools Upgrade]))

(defn execute [path user password]
  (log/info "Upgrading the H2 database at" path)
  (Upgrade/upgrade (str "jdbc:h2:file:" path)
                   (doto (Properties.)
                     (.setProperty "user" user)
                     (.setProperty "password" password))
                   200)
  ;; Upgrade leaves the old file as <path>.mv.db.bak; its new name marks the upgrade as done.
  (.renameTo (io/file (str path ".mv.db.bak")) (io/file (str path ".mv.db.before-upgrade"))))
