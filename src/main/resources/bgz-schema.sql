-- Tables of the document platform that the bgz scripts read with their own SQL,
-- plus what the stand-in under stubs/ keeps (users, counters). Created when missing.
CREATE TABLE IF NOT EXISTS maindocs (
    docid serial PRIMARY KEY,
    doctype int NOT NULL DEFAULT 896,
    ddbid varchar(64),
    has_attachment int NOT NULL DEFAULT 0,
    form varchar(64),
    author varchar(128),
    parentdocid int NOT NULL DEFAULT 0,
    parentdoctype int NOT NULL DEFAULT 0,
    regdate timestamp NOT NULL DEFAULT now(),
    lastupdate timestamp NOT NULL DEFAULT now(),
    viewtext text,
    viewtext1 text,
    viewtext2 text,
    viewtext3 text,
    viewnumber numeric,
    viewdate timestamp
);
CREATE TABLE IF NOT EXISTS custom_fields (
    id serial PRIMARY KEY,
    docid int NOT NULL REFERENCES maindocs(docid) ON DELETE CASCADE,
    name varchar(128) NOT NULL,
    value text,
    valueasnumber numeric,
    valueasdate timestamp,
    valueasglossary int,
    type int NOT NULL,
    fts tsvector
);
CREATE INDEX IF NOT EXISTS custom_fields_docid ON custom_fields(docid, name);
CREATE TABLE IF NOT EXISTS readers_maindocs (
    docid int NOT NULL REFERENCES maindocs(docid) ON DELETE CASCADE,
    username varchar(128) NOT NULL
);
CREATE TABLE IF NOT EXISTS editors_maindocs (
    docid int NOT NULL REFERENCES maindocs(docid) ON DELETE CASCADE,
    username varchar(128) NOT NULL
);
CREATE TABLE IF NOT EXISTS glossary (
    docid serial PRIMARY KEY,
    doctype int NOT NULL DEFAULT 8,
    ddbid varchar(64),
    has_attachment int NOT NULL DEFAULT 0,
    form varchar(64),
    author varchar(128),
    parentdocid int NOT NULL DEFAULT 0,
    parentdoctype int NOT NULL DEFAULT 0,
    regdate timestamp NOT NULL DEFAULT now(),
    lastupdate timestamp NOT NULL DEFAULT now(),
    viewtext text,
    viewtext1 text,
    viewtext2 text,
    viewtext3 text,
    viewnumber numeric,
    viewdate timestamp
);
CREATE TABLE IF NOT EXISTS custom_fields_glossary (
    id serial PRIMARY KEY,
    docid int NOT NULL REFERENCES glossary(docid) ON DELETE CASCADE,
    name varchar(128) NOT NULL,
    value text,
    valueasnumber numeric,
    valueasdate timestamp,
    valueasglossary int,
    type int NOT NULL,
    fts tsvector
);
CREATE TABLE IF NOT EXISTS readers_glossary (
    docid int NOT NULL REFERENCES glossary(docid) ON DELETE CASCADE,
    username varchar(128) NOT NULL
);
CREATE TABLE IF NOT EXISTS editors_glossary (
    docid int NOT NULL REFERENCES glossary(docid) ON DELETE CASCADE,
    username varchar(128) NOT NULL
);
CREATE TABLE IF NOT EXISTS glossary_tree_path (
    ancestor int NOT NULL REFERENCES glossary(docid) ON DELETE CASCADE,
    descendant int NOT NULL REFERENCES glossary(docid) ON DELETE CASCADE,
    length int NOT NULL,
    PRIMARY KEY (ancestor, descendant)
);
CREATE TABLE IF NOT EXISTS users (
    docid serial PRIMARY KEY,
    userid varchar(128) NOT NULL UNIQUE,
    password varchar(128),
    email varchar(256),
    apps text
);
CREATE TABLE IF NOT EXISTS counters (
    keyword varchar(128) PRIMARY KEY,
    lastnum int NOT NULL
);
