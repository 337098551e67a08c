SELECT (xpath('/row/c/text()', query_to_xml(format('SELECT COUNT(*) AS c FROM %I', CAST(:TableName AS TEXT)), false, true, '')))[1]::text::bigint;
