CREATE TABLE properties (key TEXT PRIMARY KEY, value TEXT);
