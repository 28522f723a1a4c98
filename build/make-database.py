#!/usr/bin/env python3
"""Builds the campground database asset: runs the SQL text file into a new SQLite database and
writes it XOR-masked with 0x5B, the asset format that MarkerManager.copyDatabaseFromAssets reads."""
import os, sqlite3, sys, tempfile

sql_path, out_path = sys.argv[1], sys.argv[2]
fd, tmp = tempfile.mkstemp(suffix='.sqlite')
os.close(fd)
os.remove(tmp)
db = sqlite3.connect(tmp)
with open(sql_path, encoding='utf-8') as f:
    db.executescript(f.read())
db.commit()
db.close()
with open(tmp, 'rb') as f:
    data = bytearray(f.read())
os.remove(tmp)
with open(out_path, 'wb') as f:
    f.write(bytes(b ^ 0x5B for b in data))
