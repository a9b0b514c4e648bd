;; Stand-in for the outside db-component namespace: the namespace alone, so that the
;; ::db-component/source keyword that lorvanor.database.db derives from resolves.
(ns codescene.features.components.db)
