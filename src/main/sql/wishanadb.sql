-- The wishanadb tables that DBCmdLineTools addProductIdToRel reads and fills.

CREATE TABLE IF NOT EXISTS wish_categories (
	tag_id VARCHAR(64) NOT NULL PRIMARY KEY,
	isLeaf BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS product_init (
	product_id VARCHAR(64) NOT NULL PRIMARY KEY,
	tag_id VARCHAR(64) NOT NULL,
	hasRel BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS product_id4rel (
	product_id VARCHAR(64) NOT NULL,
	tag_id VARCHAR(64) NOT NULL
);
