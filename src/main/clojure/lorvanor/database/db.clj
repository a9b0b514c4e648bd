;; Builds and holds the service's database connection pool and gives shared helpers for working
;; with it. Each setting is read first from the JNDI environment and otherwise from the app's env
;; config, then turned into an h2, mysql or mariadb JDBC URL and wrapped in a HikariCP pool. init
;; stores that pool in an atom that persistent-connection returns and ds-close shuts, and backs the
;; database up before any other use. The remaining functions convert clobs, ints and dates, run
;; queries inside a transaction, spot unique-key errors and decide whether the local H2 file needs
;; upgrading, and Integrant gets persistent-connection as the db source.
(ns lorvanor.database.db
  (:require [lorvanor.config :refer [env]]
            [lorvanor.database.h2-db-backup :as db-backup]
            [lorvanor.database.h2-db-upgrade :as db-upgrade]
            [clj-time.coerce :as c]
            [clj-time.core :as tc]
            [clj-time.format :as f]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [clojure.java.io :as io]
            [codescene.features.components.db :as db-component]
            [integrant.core :as ig]
            [taoensso.timbre :as log])
  (:import [com.zaxxer.hikari HikariConfig HikariDataSource]
           [java.sql Clob SQLException]
           [java.util Properties]
           [javax.naming Context InitialContext NamingException]))

;; Returns nil rather than throwing when there is no context or the key is not bound, so callers
;; can fall back to another source with or.
(defn- jndi-lookup [^Context context ^String k]
  (when context
    (try
      (.lookup context k)

      (catch NamingException e
        (log/infof "Couldn't find key %s in the context: %s" k (.getMessage e))))))

;; Deref'd on first lookup only, so the InitialContext is built once. When java:comp/env is not
;; bound, the catch yields nil and every setting falls back to env.
(def ^:private jndi-context
  (delay
    (let [context (InitialContext.)]
      (try
        (.lookup context "java:comp/env")

        (catch NamingException e
          (log/info "No JNDI context specified."))))))

(def ^:private db-config-properties
  {:db-engine               {:jndi "empear.dbengine" :env :codescene-db-engine}
   :db-max-pool-size        {:jndi "empear.maxpoolsize" :env :codescene-max-pool-size}
   :db-ssl-mode             {:jndi "empear.dbsslmode" :env :codescene-db-ssl-mode}
   :db-physical-path        {:jndi "empear.dbpath" :env :codescene-db-path}
   :db-port                 {:jndi "empear.dbport" :env :codescene-db-port}
   :db-name                 {:jndi "empear.dbname" :env :codescene-db-name}
   :db-host                 {:jndi "empear.dbhost" :env :codescene-db-host}
   :db-enabled-tls-protocols {:jndi "empear.dbenabledtlsprotocols" :env :codescene-db-enabled-tls-protocols}
   :db-user                 {:jndi "empear.dbuser" :env :codescene-db-user}
   :db-password             {:jndi "empear.dbpassword" :env :codescene-db-password}})

;; JNDI wins over env. An unknown key logs a warning and ends with nil.
(defn- get-property-value [config]
  (let [property (get db-config-properties config)
        env-key (:env property)]
    (when (not env-key)
      (log/warn "Unknown config key: " config))
    (or
     (jndi-lookup @jndi-context (:jndi property))
     (get env env-key))))

;; Keys without the dataSource. prefix set HikariConfig fields, and the prefixed ones go to the
;; driver's DataSource. The returned {:datasource ...} map is a db-spec that clojure.java.jdbc
;; accepts directly.
(defn db-pool
  [{:keys [jdbc-url driver-class-name username password maximum-pool-size]}]
  (let [properties (doto (Properties.)
                     (.setProperty "jdbcUrl"                       jdbc-url)
                     (.setProperty "driverClassName"               driver-class-name)
                     (.setProperty "username"                      username)
                     (.setProperty "password"                      password)
                     (.setProperty "maximumPoolSize"               (str maximum-pool-size))
                     (.setProperty "dataSource.cachePrepStmts"     "true")
                     (.setProperty "dataSource.prepStmtCacheSize"  "250")
                     (.setProperty "dataSource.prepStmtCacheSqlLimit" "2048")
                     (.setProperty "dataSource.useServerPrepStmts" "true")
                     (.setProperty "dataSource.useLocalSessionState" "true")
                     (.setProperty "dataSource.rewriteBatchedStatements" "true")
                     (.setProperty "dataSource.cacheResultSetMetadata" "true")
                     (.setProperty "dataSource.cacheServerConfiguration" "true")
                     (.setProperty "dataSource.elideSetAutoCommits" "true")
                     (.setProperty "dataSource.maintainTimeStats"  "false"))]
    {:datasource (HikariDataSource. (HikariConfig. properties))}))

(defn- spy-driver
  "If db query logging is enabled, use p6spy driver instead of the original."
  [original-driver]
  ;; Any truthy value of :codescene-log-db-query turns query logging on.
  (if (:codescene-log-db-query env)
    "com.p6spy.engine.spy.P6SpyDriver"
    original-driver))

(defn- spy-url
  "If db query logging is enabled, transforms the ordinary jdbc url like 'jdbc:mysql://...'
  into the one handled by p6spy, e.g. 'jdbc:p6spy:mysql://...'."
  [original-url]
  (if (:codescene-log-db-query env)
    ;; Only the first "jdbc:" is rewritten, so "jdbc:h2:file:x" becomes "jdbc:p6spy:h2:file:x".
    (str/replace-first original-url "jdbc:" "jdbc:p6spy:")
    original-url))

(defn get-db-spec
  "Creates a DB connection spec. Supported engines are h2 (default), mysql and mariadb"
  []
  ;; engine must equal "h2", "mysql" or "mariadb" exactly. With any other value, first yields nil
  ;; and select-keys gives {}, so pool-spec holds only the credentials and pool size.
  (let [engine             (get-property-value :db-engine)
        username           (get-property-value :db-user)
        password           (get-property-value :db-password)
        host               (get-property-value :db-host)
        port               (get-property-value :db-port)
        database           (get-property-value :db-name)
        maximum-pool-size  (get-property-value :db-max-pool-size)
        ssl-mode-property  (if-let [ssl-mode (get-property-value :db-ssl-mode)]
                             ;; Added after the other parameters, so it needs the leading "&".
                             (str "&sslMode=" ssl-mode)
                             "")
        enabled-tls-protocols (if-let [protocols (get-property-value :db-enabled-tls-protocols)]
                                (str "&enabledTLSProtocols=" protocols)
                                "")
        secure-jdbc-url-template (str "jdbc:%s://"
                                      (format "%s:%s/%s?allowMultiQueries=true&serverTimezone=UTC%s%s"
                                              host
                                              (or port "3306")
                                              database
                                              enabled-tls-protocols
                                              ssl-mode-property))

        engine-specs   [{:db-type           "h2"
                         :driver-class-name (spy-driver "org.h2.Driver")
                         :jdbc-url          (spy-url (format "jdbc:h2:file:%s;MODE=MYSQL"
                                                             ;; The path has no extension; H2 stores it as
                                                             ;; <path>.mv.db, which require-upgrade? checks.
                                                             (get-property-value :db-physical-path)))}
                        {:db-type           "mysql"
                         :driver-class-name (spy-driver "com.mysql.cj.jdbc.Driver")
                         :jdbc-url          (spy-url (format secure-jdbc-url-template "mysql"))}
                        {:db-type           "mariadb"
                         :driver-class-name "org.mariadb.jdbc.Driver"
                         :jdbc-url          (format secure-jdbc-url-template "mariadb")}]

        pool-spec  (merge
                    ;; Only the URL and driver are taken from the matching entry, dropping
                    ;; :db-type.
                    (-> (->> engine-specs
                             (filter #(= engine (:db-type %)))
                             first)
                        (select-keys [:jdbc-url :driver-class-name]))
                    {:username username
                     :password password
                     :maximum-pool-size maximum-pool-size})]
    ;; The password is removed so it never reaches the log.
    (log/info "Starting database:" (dissoc pool-spec :password))
    (db-pool pool-spec)))


;; Persistent connections

(def ^:private db-spec (atom nil))

;; nil until init has run.
(defn persistent-connection []
  @db-spec)

(defn init
  ([]
   (init (get-db-spec)))
  ([spec]
   ;; The atom is set first, so persistent-connection already works while the backup runs on the
   ;; same spec.
   (reset! db-spec spec)
   ;; Backup db at startup
   (db-backup/run spec)
   spec))

(defn ds-close
  []
  ;; Does nothing if init never stored a pool.
  (when-let [ds (:datasource (persistent-connection))]
    (.close ds)))

(defn declob
  "Turn a clob into a String"
  [clob]
  (when clob
    (if (string? clob)
      clob
      ;; Reads the whole stream, which needs the connection still open (see transactional-query).
      (slurp (.getCharacterStream ^Clob clob)))))

;; nil becomes 0. A string is parsed and throws NumberFormatException if it is not a whole number.
(defn as-int [n]
  (cond
    (integer? n) n
    (nil? n) 0
    :else (Integer/parseInt n)))

;; Takes the value of the first key/value pair, e.g. {:generated_key 42} gives 42.
(defn auto-generated-key-from [v]
  (second
   (first v)))

(defn transactional-query
  "Opens a transactional scope to retrieve all entities matching
   the given query-fn (a yesql named function).
   The found entities will be passed to the converter-fn while
   still in the transactional scope. This is important because it
   allows us to read streamed objects (clobs)."
  [db-spec query-fn converter-fn]
  (jdbc/with-db-transaction [connection db-spec]
    (let [stored (query-fn {:connection connection})]
      ;; doall forces every conversion inside the transaction. A lazy map would run converter-fn
      ;; after the connection closed, when clobs can no longer be read.
      (doall (map (partial converter-fn connection) stored)))))

(defn transactional-single-query
  [db-spec query-fn converter-fn]
  (let [stored (transactional-query db-spec query-fn converter-fn)]
    ;; Every row is still converted. Only the first is returned, or nil when none match.
    (when (> (count stored) 0)
      (first stored))))

(def user-time-formatter
  ;; yyyy-MM-dd in the JVM's default time zone, shared by both date converters below.
  (f/with-zone (f/formatters :year-month-day) (tc/default-time-zone)))

(defn duplicate-entry-err?
  "Is the error a violation of a unique constraint?"
  [^SQLException exception]
  (or
    ;; 1062 is MySQL's duplicate-key code and 23505 is H2's.
    (= 1062 (.getErrorCode exception)) ;; mysql
    (= 23505 (.getErrorCode exception)))) ;; h2

;; Parses "2020-01-31"-style text; other formats throw.
(defn string->sql-date [s]
  (c/to-sql-date (f/parse user-time-formatter s)))

(defn sql-date->string [d]
  (f/unparse user-time-formatter (c/from-sql-date d)))

(defn h2-db? []
  (= "h2" (get-property-value :db-engine)))

;; True for any engine other than "h2", including an unset one.
(def external-db?
  (complement h2-db?))

(defn- require-upgrade? []
  (let [db-physical-path (get-property-value :db-physical-path)
        before-upgrade-file (io/file (str db-physical-path ".mv.db.before-upgrade"))]
    ;; create a .mv.db.before-upgrade file if no db exists -> prevents unnecessary upgrades on new installations
    (when-not (.exists (io/file (str db-physical-path ".mv.db")))
      (.mkdirs (.getParentFile before-upgrade-file))
      (.createNewFile before-upgrade-file))
    ;; The marker is made before this check, so on a fresh install this is false. An upgrade is
    ;; needed only for an existing H2 file without the marker.
    (and
      (h2-db?)
      (not (.exists before-upgrade-file)))))

(defn upgrade-if-required []
  (when (require-upgrade?)
    ;; Runs against the same path and credentials that get-db-spec uses to build the h2 URL.
    (db-upgrade/execute
      (get-property-value :db-physical-path)
      (get-property-value :db-user)
      (get-property-value :db-password))))

(defmethod ig/init-key ::db-source
  [& _]
  persistent-connection)

;; Lets anything that asks for the generic db-component source receive this key's value.
(derive ::db-source ::db-component/source)
