;; Stand-in for taoensso.timbre (served only from Clojars): info, infof and warn, handed on to
;; clojure.tools.logging, which writes the log lines.
(ns taoensso.timbre
  (:require [clojure.tools.logging :as logging]))

(defmacro info [& args] `(logging/info ~@args))

(defmacro infof [& args] `(logging/infof ~@args))

(defmacro warn [& args] `(logging/warn ~@args))
