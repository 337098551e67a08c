SELECT COALESCE(SUM(pg_relation_size(relid) * n_dead_tup / NULLIF(n_live_tup + n_dead_tup, 0)), 0)::bigint FROM pg_stat_user_tables;
