;; Stand-in for integrant.core (served only from Clojars): init-key alone, a multimethod on the
;; key, so a key's method is found through the global hierarchy as derive sets it up.
(ns integrant.core)

(defmulti init-key
  (fn [key _value] key))
