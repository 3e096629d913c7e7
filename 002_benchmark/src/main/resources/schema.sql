-- Benchmark model schema (part 2). Re-runnable: drops and recreates the model schemas.
-- Apply with: psql -v ON_ERROR_STOP=1 -f schema.sql

SET client_min_messages = warning;
DROP SCHEMA IF EXISTS "-NGS-", "Complex", "ComplexObjects", "ComplexRelations", "Simple", "StandardObjects", "StandardRelations" CASCADE;
CREATE EXTENSION IF NOT EXISTS hstore;
CREATE SCHEMA "-NGS-";
CREATE SCHEMA "Complex";
CREATE SCHEMA "ComplexObjects";
CREATE SCHEMA "ComplexRelations";
CREATE SCHEMA "Simple";
CREATE SCHEMA "StandardObjects";
CREATE SCHEMA "StandardRelations";

-- Column metadata for the converters: every live column of every table, view and composite type
-- in the model schemas, numbered 1.. per relation.
CREATE FUNCTION "-NGS-".load_type_info()
RETURNS TABLE(type_schema varchar, type_name varchar, column_name varchar, column_schema varchar, column_type varchar,
	column_index smallint, is_not_null boolean, is_ngs_generated boolean)
LANGUAGE sql STABLE AS $$
	SELECT n.nspname::varchar, c.relname::varchar, a.attname::varchar, tn.nspname::varchar, t.typname::varchar,
		(row_number() OVER (PARTITION BY c.oid ORDER BY a.attnum))::smallint, a.attnotnull, false
	FROM pg_class c
	JOIN pg_namespace n ON n.oid = c.relnamespace
	JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped
	JOIN pg_type t ON t.oid = a.atttypid
	JOIN pg_namespace tn ON tn.oid = t.typnamespace
	WHERE c.relkind IN ('r', 'v', 'c')
		AND n.nspname IN ('-NGS-', 'Complex', 'ComplexObjects', 'ComplexRelations', 'Simple', 'StandardObjects', 'StandardRelations')
	ORDER BY 1, 2, 6
$$;

CREATE TYPE "Complex"."Currency" AS ENUM ('EUR', 'USD', 'Other');

-- persist_X(inserted, updated originals, updated new values, deleted) in every schema below:
-- missing originals are reported before anything changes; then deletes, updates (matched by the
-- original's key), inserts. Returns NULL on success.

---------------------------------------------------------------- ComplexObjects
CREATE TYPE "ComplexObjects"."Transaction" AS (date date, description varchar, currency "Complex"."Currency", amount numeric);
CREATE TYPE "ComplexObjects"."Account" AS (balance numeric, number varchar, name varchar, notes varchar, transactions "ComplexObjects"."Transaction"[]);
CREATE TYPE "ComplexObjects"."-ngs_Account_type-" AS (balance numeric, number varchar, name varchar, notes varchar, transactions "ComplexObjects"."Transaction"[]);
CREATE TABLE "ComplexObjects"."BankScrape_entity" (
	id int PRIMARY KEY,
	accounts "ComplexObjects"."Account"[] NOT NULL,
	website varchar,
	at timestamptz,
	info hstore,
	"externalId" varchar(50),
	ranking int,
	tags varchar(10)[],
	"createdAt" timestamptz
);
CREATE TYPE "ComplexObjects"."-ngs_BankScrape_type-" AS (id int, accounts "ComplexObjects"."-ngs_Account_type-"[], website varchar,
	at timestamptz, info hstore, "externalId" varchar(50), ranking int, tags varchar(10)[], "createdAt" timestamptz);

CREATE FUNCTION "ComplexObjects"."persist_BankScrape"(_ins "ComplexObjects"."BankScrape_entity"[], _old "ComplexObjects"."BankScrape_entity"[],
	_new "ComplexObjects"."BankScrape_entity"[], _del "ComplexObjects"."BankScrape_entity"[])
RETURNS varchar LANGUAGE plpgsql AS $$
DECLARE _uri varchar; _cnt int;
BEGIN
	SELECT (_new[i]).id INTO _uri FROM generate_subscripts(_old, 1) i WHERE NOT EXISTS (SELECT 1 FROM "ComplexObjects"."BankScrape_entity" t WHERE t.id = (_old[i]).id) LIMIT 1;
	IF FOUND THEN RETURN 'Unable to update BankScrape with URI ' || _uri || ': not found'; END IF;
	SELECT d.id INTO _uri FROM unnest(_del) d WHERE NOT EXISTS (SELECT 1 FROM "ComplexObjects"."BankScrape_entity" t WHERE t.id = d.id) LIMIT 1;
	IF FOUND THEN RETURN 'Unable to delete BankScrape with URI ' || _uri || ': not found'; END IF;
	DELETE FROM "ComplexObjects"."BankScrape_entity" t USING unnest(_del) d WHERE t.id = d.id;
	UPDATE "ComplexObjects"."BankScrape_entity" t
	SET (id, accounts, website, at, info, "externalId", ranking, tags, "createdAt") = ROW((u.n).*)
	FROM (SELECT _old[i] AS o, _new[i] AS n FROM generate_subscripts(_old, 1) i) u WHERE t.id = (u.o).id;
	GET DIAGNOSTICS _cnt = ROW_COUNT;
	IF _cnt < cardinality(_old) THEN RAISE EXCEPTION 'Unable to update BankScrape: an original was deleted or repeated'; END IF;
	INSERT INTO "ComplexObjects"."BankScrape_entity" SELECT * FROM unnest(_ins);
	RETURN NULL;
END $$;

CREATE FUNCTION "ComplexObjects"."insert_BankScrape"(_ins "ComplexObjects"."BankScrape_entity"[]) RETURNS void LANGUAGE sql AS $$
	INSERT INTO "ComplexObjects"."BankScrape_entity" SELECT * FROM unnest(_ins)
$$;

CREATE FUNCTION "ComplexObjects"."update_BankScrape"(_old "ComplexObjects"."BankScrape_entity"[], _new "ComplexObjects"."BankScrape_entity"[])
RETURNS varchar LANGUAGE sql AS $$
	SELECT "ComplexObjects"."persist_BankScrape"(NULL, _old, _new, NULL)
$$;

CREATE FUNCTION "ComplexObjects"."BankScrape.FindBy"(_start timestamptz, _end timestamptz)
RETURNS SETOF "ComplexObjects"."BankScrape_entity" LANGUAGE sql STABLE AS $$
	SELECT * FROM "ComplexObjects"."BankScrape_entity" r WHERE r."createdAt" BETWEEN _start AND _end
$$;

---------------------------------------------------------------- ComplexRelations
CREATE TABLE "ComplexRelations"."BankScrape" (
	id int PRIMARY KEY,
	website varchar,
	at timestamptz,
	info hstore,
	"externalId" varchar(50),
	ranking int,
	tags varchar(10)[],
	"createdAt" timestamptz
);
CREATE TABLE "ComplexRelations"."Account" (
	"BankScrapeid" int REFERENCES "ComplexRelations"."BankScrape" ON DELETE CASCADE,
	"Index" int,
	balance numeric,
	number varchar,
	name varchar,
	notes varchar,
	PRIMARY KEY ("BankScrapeid", "Index")
);
CREATE TABLE "ComplexRelations"."Transaction" (
	"AccountBankScrapeid" int,
	"AccountIndex" int,
	"Index" int,
	date date,
	description varchar,
	currency "Complex"."Currency",
	amount numeric,
	PRIMARY KEY ("AccountBankScrapeid", "AccountIndex", "Index"),
	FOREIGN KEY ("AccountBankScrapeid", "AccountIndex") REFERENCES "ComplexRelations"."Account" ON DELETE CASCADE
);
CREATE VIEW "ComplexRelations"."Transaction_entity" AS
	SELECT "AccountBankScrapeid", "AccountIndex", "Index", date, description, currency, amount FROM "ComplexRelations"."Transaction";
CREATE VIEW "ComplexRelations"."Account_entity" AS
	SELECT a."BankScrapeid", a."Index", a.balance, a.number, a.name, a.notes,
		ARRAY(SELECT t FROM "ComplexRelations"."Transaction_entity" t
			WHERE t."AccountBankScrapeid" = a."BankScrapeid" AND t."AccountIndex" = a."Index" ORDER BY t."Index") AS transactions
	FROM "ComplexRelations"."Account" a;
CREATE VIEW "ComplexRelations"."BankScrape_entity" AS
	SELECT b.id, ARRAY(SELECT a FROM "ComplexRelations"."Account_entity" a WHERE a."BankScrapeid" = b.id ORDER BY a."Index") AS accounts,
		b.website, b.at, b.info, b."externalId", b.ranking, b.tags, b."createdAt"
	FROM "ComplexRelations"."BankScrape" b;
CREATE TYPE "ComplexRelations"."-ngs_Account_type-" AS ("BankScrapeid" int, "Index" int, balance numeric, number varchar, name varchar,
	notes varchar, transactions "ComplexRelations"."Transaction_entity"[]);
CREATE TYPE "ComplexRelations"."-ngs_BankScrape_type-" AS (id int, accounts "ComplexRelations"."-ngs_Account_type-"[], website varchar,
	at timestamptz, info hstore, "externalId" varchar(50), ranking int, tags varchar(10)[], "createdAt" timestamptz);

-- Children are written from the nested arrays: keys from the parent and the 0-based position;
-- the keys carried by the elements are ignored. An update replaces all children.
CREATE FUNCTION "ComplexRelations"."persist_BankScrape"(_ins "ComplexRelations"."BankScrape_entity"[], _old "ComplexRelations"."BankScrape_entity"[],
	_new "ComplexRelations"."BankScrape_entity"[], _del "ComplexRelations"."BankScrape_entity"[])
RETURNS varchar LANGUAGE plpgsql AS $$
DECLARE _uri varchar; _cnt int;
BEGIN
	SELECT (_new[i]).id INTO _uri FROM generate_subscripts(_old, 1) i WHERE NOT EXISTS (SELECT 1 FROM "ComplexRelations"."BankScrape" t WHERE t.id = (_old[i]).id) LIMIT 1;
	IF FOUND THEN RETURN 'Unable to update BankScrape with URI ' || _uri || ': not found'; END IF;
	SELECT d.id INTO _uri FROM unnest(_del) d WHERE NOT EXISTS (SELECT 1 FROM "ComplexRelations"."BankScrape" t WHERE t.id = d.id) LIMIT 1;
	IF FOUND THEN RETURN 'Unable to delete BankScrape with URI ' || _uri || ': not found'; END IF;
	DELETE FROM "ComplexRelations"."BankScrape" t USING unnest(_del) d WHERE t.id = d.id;
	DELETE FROM "ComplexRelations"."Account" a USING unnest(_old) o WHERE a."BankScrapeid" = o.id;
	UPDATE "ComplexRelations"."BankScrape" t
	SET (id, website, at, info, "externalId", ranking, tags, "createdAt") =
		((u.n).id, (u.n).website, (u.n).at, (u.n).info, (u.n)."externalId", (u.n).ranking, (u.n).tags, (u.n)."createdAt")
	FROM (SELECT _old[i] AS o, _new[i] AS n FROM generate_subscripts(_old, 1) i) u WHERE t.id = (u.o).id;
	GET DIAGNOSTICS _cnt = ROW_COUNT;
	IF _cnt < cardinality(_old) THEN RAISE EXCEPTION 'Unable to update BankScrape: an original was deleted or repeated'; END IF;
	INSERT INTO "ComplexRelations"."BankScrape" SELECT id, website, at, info, "externalId", ranking, tags, "createdAt" FROM unnest(_ins);
	INSERT INTO "ComplexRelations"."Account"
	SELECT b.id, a.ordinality - 1, a.balance, a.number, a.name, a.notes
	FROM unnest(_ins || _new) b, unnest(b.accounts) WITH ORDINALITY a;
	INSERT INTO "ComplexRelations"."Transaction"
	SELECT b.id, a.ordinality - 1, t.ordinality - 1, t.date, t.description, t.currency, t.amount
	FROM unnest(_ins || _new) b, unnest(b.accounts) WITH ORDINALITY a, unnest(a.transactions) WITH ORDINALITY t;
	RETURN NULL;
END $$;

CREATE FUNCTION "ComplexRelations"."BankScrape.FindBy"(_start timestamptz, _end timestamptz)
RETURNS SETOF "ComplexRelations"."BankScrape_entity" LANGUAGE sql STABLE AS $$
	SELECT * FROM "ComplexRelations"."BankScrape_entity" r WHERE r."createdAt" BETWEEN _start AND _end
$$;

---------------------------------------------------------------- Simple
CREATE TABLE "Simple"."Post_entity" (id int PRIMARY KEY, title varchar, created date);

CREATE FUNCTION "Simple"."persist_Post"(_ins "Simple"."Post_entity"[], _old "Simple"."Post_entity"[],
	_new "Simple"."Post_entity"[], _del "Simple"."Post_entity"[])
RETURNS varchar LANGUAGE plpgsql AS $$
DECLARE _uri varchar; _cnt int;
BEGIN
	SELECT (_new[i]).id INTO _uri FROM generate_subscripts(_old, 1) i WHERE NOT EXISTS (SELECT 1 FROM "Simple"."Post_entity" t WHERE t.id = (_old[i]).id) LIMIT 1;
	IF FOUND THEN RETURN 'Unable to update Post with URI ' || _uri || ': not found'; END IF;
	SELECT d.id INTO _uri FROM unnest(_del) d WHERE NOT EXISTS (SELECT 1 FROM "Simple"."Post_entity" t WHERE t.id = d.id) LIMIT 1;
	IF FOUND THEN RETURN 'Unable to delete Post with URI ' || _uri || ': not found'; END IF;
	DELETE FROM "Simple"."Post_entity" t USING unnest(_del) d WHERE t.id = d.id;
	UPDATE "Simple"."Post_entity" t SET (id, title, created) = ROW((u.n).*)
	FROM (SELECT _old[i] AS o, _new[i] AS n FROM generate_subscripts(_old, 1) i) u WHERE t.id = (u.o).id;
	GET DIAGNOSTICS _cnt = ROW_COUNT;
	IF _cnt < cardinality(_old) THEN RAISE EXCEPTION 'Unable to update Post: an original was deleted or repeated'; END IF;
	INSERT INTO "Simple"."Post_entity" SELECT * FROM unnest(_ins);
	RETURN NULL;
END $$;

---------------------------------------------------------------- StandardObjects
CREATE TYPE "StandardObjects"."Item" AS (product varchar, cost numeric, quantity int, "taxGroup" numeric, discount numeric);
CREATE TABLE "StandardObjects"."Invoice_entity" (
	number varchar PRIMARY KEY,
	"dueDate" date NOT NULL,
	total numeric NOT NULL,
	paid timestamptz NULL,
	canceled boolean NOT NULL,
	version int NOT NULL,
	tax numeric NOT NULL,
	reference varchar NULL,
	"createdAt" timestamptz NOT NULL,
	"modifiedAt" timestamptz NOT NULL,
	items "StandardObjects"."Item"[]
);

CREATE FUNCTION "StandardObjects"."persist_Invoice"(_ins "StandardObjects"."Invoice_entity"[], _old "StandardObjects"."Invoice_entity"[],
	_new "StandardObjects"."Invoice_entity"[], _del "StandardObjects"."Invoice_entity"[])
RETURNS varchar LANGUAGE plpgsql AS $$
DECLARE _uri varchar; _cnt int;
BEGIN
	SELECT (_new[i]).number INTO _uri FROM generate_subscripts(_old, 1) i WHERE NOT EXISTS (SELECT 1 FROM "StandardObjects"."Invoice_entity" t WHERE t.number = (_old[i]).number) LIMIT 1;
	IF FOUND THEN RETURN 'Unable to update Invoice with URI ' || _uri || ': not found'; END IF;
	SELECT d.number INTO _uri FROM unnest(_del) d WHERE NOT EXISTS (SELECT 1 FROM "StandardObjects"."Invoice_entity" t WHERE t.number = d.number) LIMIT 1;
	IF FOUND THEN RETURN 'Unable to delete Invoice with URI ' || _uri || ': not found'; END IF;
	DELETE FROM "StandardObjects"."Invoice_entity" t USING unnest(_del) d WHERE t.number = d.number;
	UPDATE "StandardObjects"."Invoice_entity" t
	SET (number, "dueDate", total, paid, canceled, version, tax, reference, "createdAt", "modifiedAt", items) = ROW((u.n).*)
	FROM (SELECT _old[i] AS o, _new[i] AS n FROM generate_subscripts(_old, 1) i) u WHERE t.number = (u.o).number;
	GET DIAGNOSTICS _cnt = ROW_COUNT;
	IF _cnt < cardinality(_old) THEN RAISE EXCEPTION 'Unable to update Invoice: an original was deleted or repeated'; END IF;
	INSERT INTO "StandardObjects"."Invoice_entity" SELECT * FROM unnest(_ins);
	RETURN NULL;
END $$;

CREATE FUNCTION "StandardObjects"."insert_Invoice"(_ins "StandardObjects"."Invoice_entity"[]) RETURNS void LANGUAGE sql AS $$
	INSERT INTO "StandardObjects"."Invoice_entity" SELECT * FROM unnest(_ins)
$$;

CREATE FUNCTION "StandardObjects"."update_Invoice"(_old "StandardObjects"."Invoice_entity"[], _new "StandardObjects"."Invoice_entity"[])
RETURNS varchar LANGUAGE sql AS $$
	SELECT "StandardObjects"."persist_Invoice"(NULL, _old, _new, NULL)
$$;

CREATE FUNCTION "StandardObjects"."Invoice.FindBy"(_start int, _end int)
RETURNS SETOF "StandardObjects"."Invoice_entity" LANGUAGE sql STABLE AS $$
	SELECT * FROM "StandardObjects"."Invoice_entity" r WHERE r.version BETWEEN _start AND _end
$$;

---------------------------------------------------------------- StandardRelations
CREATE TABLE "StandardRelations"."Invoice" (
	number varchar PRIMARY KEY,
	"dueDate" date NOT NULL,
	total numeric NOT NULL,
	paid timestamptz NULL,
	canceled boolean NOT NULL,
	version int NOT NULL,
	tax numeric NOT NULL,
	reference varchar NULL,
	"createdAt" timestamptz NOT NULL,
	"modifiedAt" timestamptz NOT NULL
);
CREATE TABLE "StandardRelations"."Item" (
	"Invoicenumber" varchar REFERENCES "StandardRelations"."Invoice" ON DELETE CASCADE,
	"Index" int,
	product varchar,
	cost numeric,
	quantity int,
	"taxGroup" numeric,
	discount numeric,
	PRIMARY KEY ("Invoicenumber", "Index")
);
CREATE VIEW "StandardRelations"."Item_entity" AS
	SELECT "Invoicenumber", "Index", product, cost, quantity, "taxGroup", discount FROM "StandardRelations"."Item";
CREATE VIEW "StandardRelations"."Invoice_entity" AS
	SELECT v.number, v."dueDate", v.total, v.paid, v.canceled, v.version, v.tax, v.reference, v."createdAt", v."modifiedAt",
		ARRAY(SELECT i FROM "StandardRelations"."Item_entity" i WHERE i."Invoicenumber" = v.number ORDER BY i."Index") AS items
	FROM "StandardRelations"."Invoice" v;

CREATE FUNCTION "StandardRelations"."persist_Invoice"(_ins "StandardRelations"."Invoice_entity"[], _old "StandardRelations"."Invoice_entity"[],
	_new "StandardRelations"."Invoice_entity"[], _del "StandardRelations"."Invoice_entity"[])
RETURNS varchar LANGUAGE plpgsql AS $$
DECLARE _uri varchar; _cnt int;
BEGIN
	SELECT (_new[i]).number INTO _uri FROM generate_subscripts(_old, 1) i WHERE NOT EXISTS (SELECT 1 FROM "StandardRelations"."Invoice" t WHERE t.number = (_old[i]).number) LIMIT 1;
	IF FOUND THEN RETURN 'Unable to update Invoice with URI ' || _uri || ': not found'; END IF;
	SELECT d.number INTO _uri FROM unnest(_del) d WHERE NOT EXISTS (SELECT 1 FROM "StandardRelations"."Invoice" t WHERE t.number = d.number) LIMIT 1;
	IF FOUND THEN RETURN 'Unable to delete Invoice with URI ' || _uri || ': not found'; END IF;
	DELETE FROM "StandardRelations"."Invoice" t USING unnest(_del) d WHERE t.number = d.number;
	DELETE FROM "StandardRelations"."Item" i USING unnest(_old) o WHERE i."Invoicenumber" = o.number;
	UPDATE "StandardRelations"."Invoice" t
	SET (number, "dueDate", total, paid, canceled, version, tax, reference, "createdAt", "modifiedAt") =
		((u.n).number, (u.n)."dueDate", (u.n).total, (u.n).paid, (u.n).canceled, (u.n).version, (u.n).tax, (u.n).reference, (u.n)."createdAt", (u.n)."modifiedAt")
	FROM (SELECT _old[i] AS o, _new[i] AS n FROM generate_subscripts(_old, 1) i) u WHERE t.number = (u.o).number;
	GET DIAGNOSTICS _cnt = ROW_COUNT;
	IF _cnt < cardinality(_old) THEN RAISE EXCEPTION 'Unable to update Invoice: an original was deleted or repeated'; END IF;
	INSERT INTO "StandardRelations"."Invoice"
	SELECT number, "dueDate", total, paid, canceled, version, tax, reference, "createdAt", "modifiedAt" FROM unnest(_ins);
	INSERT INTO "StandardRelations"."Item"
	SELECT b.number, i.ordinality - 1, i.product, i.cost, i.quantity, i."taxGroup", i.discount
	FROM unnest(_ins || _new) b, unnest(b.items) WITH ORDINALITY i;
	RETURN NULL;
END $$;

CREATE FUNCTION "StandardRelations"."Invoice.FindBy"(_start int, _end int)
RETURNS SETOF "StandardRelations"."Invoice_entity" LANGUAGE sql STABLE AS $$
	SELECT * FROM "StandardRelations"."Invoice_entity" r WHERE r.version BETWEEN _start AND _end
$$;
