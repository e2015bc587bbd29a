-- Tables of the database queue store (gms.qgms.rdbms) and topic store (gms.tgms.rdbms), created
-- by pelvibex.jms.rdbms.def.DBManagerImpl when they are missing. HSQLDB dialect.
-- Readers must not block writers: the stores read on one connection while writing on another.
SET DATABASE TRANSACTION CONTROL MVCC;

-- Queues: id handed out by the store, name, temporary marker "T" or "".
CREATE TABLE IF NOT EXISTS JMSX_FMQ_QUEUES (
    QUEUE_ID INTEGER NOT NULL PRIMARY KEY,
    QUEUENAME VARCHAR(1024) NOT NULL UNIQUE,
    IS_TEMPORARY VARCHAR(1)
);

-- Queue messages: MESSAGE_ID is the push index within the queue. STATUS U undelivered,
-- D delivered (to connection CONN_ID) and not yet committed, R rolled back (redelivered).
-- TRX_ID is the XA transaction a delivered message is associated with (0: none).
CREATE TABLE IF NOT EXISTS JMSX_FMQ_QUEUE_MESSAGES (
    QUEUE_ID INTEGER NOT NULL,
    MESSAGE_ID BIGINT NOT NULL,
    PRIORITY INTEGER NOT NULL,
    ORIGIN INTEGER,
    MESSAGE BLOB,
    STATUS CHAR(1) DEFAULT 'U' NOT NULL,
    CONN_ID INTEGER DEFAULT -1 NOT NULL,
    TRX_ID BIGINT DEFAULT 0 NOT NULL,
    PRIMARY KEY (QUEUE_ID, MESSAGE_ID)
);

CREATE INDEX IF NOT EXISTS JMSX_FMQ_QUEUE_MESSAGES_PRI ON JMSX_FMQ_QUEUE_MESSAGES (QUEUE_ID, PRIORITY, MESSAGE_ID);

-- Topics: id handed out by the store and name.
CREATE TABLE IF NOT EXISTS JMSX_FMQ_TOPICS (
    TOPIC_ID INTEGER NOT NULL PRIMARY KEY,
    TOPIC_NAME_TXT VARCHAR(1024) NOT NULL UNIQUE
);

-- Topic messages kept for durable subscribers, by per-topic push index.
CREATE TABLE IF NOT EXISTS JMSX_FMQ_TOPIC_MESSAGES (
    TOPIC_ID INTEGER NOT NULL,
    MESSAGE_INDEX BIGINT NOT NULL,
    MESSAGE_BODY BLOB,
    PRIMARY KEY (TOPIC_ID, MESSAGE_INDEX)
);

-- Durable subscriptions: DSUB_ID is the subscriber index within the topic, the key is
-- <clientID>JMSX_<subscription>. PURGE_ID is the last acknowledged index, LAST_DELIVERED_ID the
-- last delivered one, LAST_DELIVERED_ID_TRX the last delivered within transaction TRXID (0: none).
CREATE TABLE IF NOT EXISTS JMSX_FMQ_DURABLE_SUBSCRIBERS (
    TOPIC_ID INTEGER NOT NULL,
    DSUB_ID INTEGER NOT NULL,
    CLIENT_SUBSCRIBER_ID_TXT VARCHAR(1024) NOT NULL,
    TRXID INTEGER DEFAULT 0 NOT NULL,
    MESSAGE_SELECTOR_TXT VARCHAR(4096),
    PURGE_ID BIGINT NOT NULL,
    LAST_DELIVERED_ID BIGINT NOT NULL,
    LAST_DELIVERED_ID_TRX BIGINT NOT NULL,
    IS_TEMPORARY CHAR(1) NOT NULL,
    IS_LOCAL CHAR(1) NOT NULL,
    PRIMARY KEY (TOPIC_ID, DSUB_ID)
);
