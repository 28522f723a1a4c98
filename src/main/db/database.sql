-- Sample campground database (plain SQL). The build runs it into SQLite and writes the asset
-- 'database' XOR-masked with 0x5B (build/make-database.py). fenlenix holds the first 18 columns
-- of Park.COLUMNS; the splash adds data and tile0..tile6. Coordinates are micro-degrees, stars
-- tenths of a star, amenities the ParkCatalog.amenityTable bits. Twelve places around Denver, CO,
-- and three around Moab, UT: R.integer.database_fenlenix is 15 and R.string.database_version the 'release' below.
CREATE TABLE fenlenix (id INTEGER PRIMARY KEY, type INTEGER, status INTEGER, rank0 INTEGER, lat INTEGER, lng INTEGER, stars INTEGER, votes INTEGER, rate INTEGER, value INTEGER, flags INTEGER, amenities INTEGER, title TEXT, phone TEXT, state TEXT, city TEXT, street TEXT, pictures TEXT);
CREATE TABLE properties (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE messages (id INTEGER PRIMARY KEY, itemid INTEGER, sender INTEGER, message TEXT, created_at TEXT, updated_at TEXT);

INSERT INTO fenlenix VALUES (1001, 0, 1, 95, 39781700, -104878000, 43, 27, 45, 45, 0, 6737916, 'Mile High RV Park', '303-555-0101', 'CO', 'Denver', '5800 Sample Blvd', '');
INSERT INTO fenlenix VALUES (1002, 1, 1, 80, 39744200, -104214000, 41, 19, 40, 40, 0, 4604924, 'Strasburg KOA Journey', '303-555-0102', 'CO', 'Strasburg', '1312 Example Rd', '');
INSERT INTO fenlenix VALUES (1003, 5, 1, 70, 39639200, -104831600, 45, 52, 30, 40, 0, 18111244, 'Cherry Creek State Park', '303-555-0103', 'CO', 'Aurora', '4201 S Parker Rd', '');
INSERT INTO fenlenix VALUES (1004, 12, 1, 75, 40359700, -105583900, 48, 88, 30, 35, 0, 2366212, 'Moraine Park Campground', '970-555-0104', 'CO', 'Estes Park', 'Bear Lake Rd', '');
INSERT INTO fenlenix VALUES (1005, 11, 1, 60, 39675900, -105480000, 39, 12, 20, 30, 0, 2103812, 'Echo Lake Forest Camp', '303-555-0105', 'CO', 'Idaho Springs', 'Hwy 103', '');
INSERT INTO fenlenix VALUES (1006, 0, 1, 85, 38838000, -104821000, 42, 33, 50, 45, 0, 6737916, 'Garden of the Gods RV Resort', '719-555-0106', 'CO', 'Colorado Springs', '3704 Sample Ave', '');
INSERT INTO fenlenix VALUES (1007, 0, 1, 65, 40058500, -105275600, 37, 9, 35, 40, 0, 393596, 'Boulder Creek RV Park', '303-555-0107', 'CO', 'Boulder', '2020 Example St', '');
INSERT INTO fenlenix VALUES (1008, 32, 1, 0, 39702700, -104940400, 0, 0, 0, 0, 0, 536875009, 'Walmart Supercenter', '303-555-0108', 'CO', 'Denver', '7800 Sample Pkwy', '');
INSERT INTO fenlenix VALUES (1009, 65, 1, 0, 39818200, -104953300, 0, 0, 0, 0, 0, 16388, 'Commerce City RV Dump', '303-555-0109', 'CO', 'Commerce City', '6400 Example Ave', '');
INSERT INTO fenlenix VALUES (1010, 64, 1, 0, 39340700, -104861700, 0, 0, 0, 0, 0, 69633, 'Larkspur Rest Area', '', 'CO', 'Larkspur', 'I-25 Mile 174', '');
INSERT INTO fenlenix VALUES (1011, 36, 1, 0, 39873000, -104987000, 0, 0, 0, 0, 0, 16385, 'Camping World of Denver', '303-555-0111', 'CO', 'Thornton', '9200 Sample Dr', '');
INSERT INTO fenlenix VALUES (1012, 66, 1, 0, 39799800, -105493300, 0, 0, 0, 0, 0, 545259521, 'Black Hawk Casino Lot', '303-555-0112', 'CO', 'Black Hawk', '111 Main St', '');
INSERT INTO fenlenix VALUES (1013, 0, 1, 55, 38595100, -109552300, 40, 21, 45, 40, 0, 6737916, 'Moab Canyon RV Resort', '435-555-0113', 'UT', 'Moab', '1400 Sample Hwy', '');
INSERT INTO fenlenix VALUES (1014, 5, 1, 50, 38478600, -109740500, 46, 61, 30, 40, 0, 18111244, 'Dead Horse Point State Park', '435-555-0114', 'UT', 'Moab', 'Hwy 313', '');
INSERT INTO fenlenix VALUES (1015, 12, 1, 45, 38618700, -109619200, 47, 74, 25, 35, 0, 2366212, 'Devils Garden Campground', '435-555-0115', 'UT', 'Moab', 'Arches Scenic Dr', '');

INSERT INTO properties VALUES ('release', 'sample-2026.12');
INSERT INTO properties VALUES ('state', 'CO');
INSERT INTO properties VALUES ('version', '1');

INSERT INTO messages VALUES (1, 1001, 2, 'Welcome! Quiet hours are 10 pm to 7 am.', '2026-06-01 09:00:00', '2026-06-01 09:00:00');
INSERT INTO messages VALUES (2, 1001, 1, 'Is the dump station open in winter?', '2026-06-02 18:30:00', '2026-06-02 18:30:00');
