#!/bin/sh
# Backs up the crawl history rows that DeleteOldCrawData is about to delete: the rows of
# product_main_his, product_d_his and product_sku_his whose aid is at or below the three end aids
# given, in that order, into backup/old_data_<main>_<d>_<sku>.sql, with the connection of
# client.properties in the working directory. Exits 0 only when the backup succeeded.
set -e

prop() { sed -n "s/^$1[[:space:]]*=[[:space:]]*//p" client.properties | tail -n 1; }
url=$(prop url)
host=$(echo "$url" | sed 's|^jdbc:mysql://\([^:/]*\).*|\1|')
port=$(echo "$url" | sed -n 's|^jdbc:mysql://[^:/]*:\([0-9]*\).*|\1|p')
db=$(echo "$url" | sed 's|^jdbc:mysql://[^/]*/\([^?]*\).*|\1|')

dump() {
	MYSQL_PWD=$(prop password) mysqldump -h "$host" -P "${port:-3306}" -u "$(prop user)" \
		--single-transaction --no-create-info --where="aid <= $2" "$db" "$1"
}

mkdir -p backup
out="backup/old_data_$1_$2_$3.sql"
{ dump product_main_his "$1" && dump product_d_his "$2" && dump product_sku_his "$3"; } > "$out.tmp"
mv "$out.tmp" "$out"
echo "backed up to $out"
