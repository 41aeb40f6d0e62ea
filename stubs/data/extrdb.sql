-- Stand-in for the institution's Scopus/SciVal database "extrdb" (the real server is not available): schema and sample rows matching the sample institution of stubs/data (.ci/pg-setup.sh loads it).
DROP TABLE IF EXISTS abstract, area, author, scival;

CREATE TABLE abstract (eid text PRIMARY KEY, ours boolean, year int, fyear int, pubdate date);
CREATE TABLE area (eid text, subject text);
CREATE TABLE author (eid text, seq int, auid text, corre boolean, st_corre boolean);
CREATE TABLE scival (eid text PRIMARY KEY, citations int, fwci double precision, fwo_tcp double precision,
	topic_cluster_name text, topic_name text, topic_strength text);

-- ours: affiliated to the sample institution (AFID); fyear: April..March fiscal year
INSERT INTO abstract VALUES
	('2-s2.0-85000000001', true, 2016, 2016, '2016-06-15'),
	('2-s2.0-85000000002', true, 2016, 2016, '2016-11-20'),
	('2-s2.0-85000000003', true, 2017, 2017, '2017-05-08'),
	('2-s2.0-85000000004', true, 2018, 2017, '2018-01-15'),
	('2-s2.0-85000000005', true, 2018, 2018, '2018-12-01'),
	('2-s2.0-85000000006', true, 2019, 2018, '2019-03-31'),
	('2-s2.0-85000000007', true, 2020, 2019, '2020-02-02'),
	('2-s2.0-85000000008', true, 2020, 2020, '2020-11-11'),
	('2-s2.0-85000000009', true, 2021, 2021, '2021-05-05'),
	('2-s2.0-85000000010', true, 2022, 2021, '2022-02-22'),
	('2-s2.0-85000000011', true, 2019, 2019, '2019-08-20'),
	('2-s2.0-85000000012', true, 2020, 2020, '2020-09-15'),
	('2-s2.0-85000000013', false, 2018, 2018, '2018-06-01');

INSERT INTO area VALUES
	('2-s2.0-85000000001', 'Computer Science'), ('2-s2.0-85000000001', 'Engineering'),
	('2-s2.0-85000000002', 'Computer Science'),
	('2-s2.0-85000000003', 'Medicine'),
	('2-s2.0-85000000004', 'Engineering'),
	('2-s2.0-85000000005', 'Computer Science'), ('2-s2.0-85000000005', 'Medicine'),
	('2-s2.0-85000000006', 'Physics and Astronomy'),
	('2-s2.0-85000000007', 'Medicine'),
	('2-s2.0-85000000008', 'Engineering'), ('2-s2.0-85000000008', 'Physics and Astronomy'),
	('2-s2.0-85000000009', 'Computer Science'),
	('2-s2.0-85000000010', 'Medicine'),
	('2-s2.0-85000000011', 'Computer Science'),
	('2-s2.0-85000000012', 'Engineering'),
	('2-s2.0-85000000013', 'Computer Science');

-- st_corre: the record states its corresponding author(s); corre: this author is one. 56...: outside authors
INSERT INTO author VALUES
	('2-s2.0-85000000001', 1, '57000000001', true, true), ('2-s2.0-85000000001', 2, '57000000002', false, true),
	('2-s2.0-85000000002', 1, '57000000001', false, false), ('2-s2.0-85000000002', 2, '56000000001', false, false),
	('2-s2.0-85000000003', 1, '57000000004', true, true), ('2-s2.0-85000000003', 2, '57000000008', false, true),
	('2-s2.0-85000000004', 1, '57000000005', true, true),
	('2-s2.0-85000000005', 1, '56000000002', false, true), ('2-s2.0-85000000005', 2, '57000000003', true, true),
	('2-s2.0-85000000005', 3, '57000000001', false, true),
	('2-s2.0-85000000006', 1, '57000000007', false, false),
	('2-s2.0-85000000007', 1, '57000000008', true, true), ('2-s2.0-85000000007', 2, '57000000004', false, true),
	('2-s2.0-85000000008', 1, '57000000005', true, true), ('2-s2.0-85000000008', 2, '57000000007', false, true),
	('2-s2.0-85000000009', 1, '57000000001', true, true), ('2-s2.0-85000000009', 2, '57000000002', false, true),
	('2-s2.0-85000000010', 1, '57000000007', true, true),
	('2-s2.0-85000000011', 1, '57000000001', true, true), ('2-s2.0-85000000011', 2, '56000000003', false, true),
	('2-s2.0-85000000012', 1, '56000000003', true, true),
	('2-s2.0-85000000013', 1, '57000000002', true, true);

-- fwci, fwo_tcp (top-percentile rank): NULL = unknown
INSERT INTO scival VALUES
	('2-s2.0-85000000001', 12, 1.85, 8.5, 'Machine Learning; Neural Networks; Deep Learning', 'Graph Neural Networks; Node Classification', '92.4'),
	('2-s2.0-85000000002', 2, 0.42, 55.0, 'Machine Learning; Neural Networks; Deep Learning', 'Federated Learning; Privacy', '71.3'),
	('2-s2.0-85000000003', 30, 3.10, 2.0, 'Neoplasms; Therapy; Prognosis', 'Immunotherapy; Biomarkers', '95.8'),
	('2-s2.0-85000000004', 3, 0.95, 35.0, 'Sensors; Signal Processing; Wireless', 'Energy Harvesting; Sensor Nodes', '64.0'),
	('2-s2.0-85000000005', 8, 1.20, 15.0, 'Machine Learning; Neural Networks; Deep Learning', 'Medical Image Segmentation; U-Net', '97.1'),
	('2-s2.0-85000000006', 0, 0.0, NULL, 'Lasers; Optics; Photonics', 'Optical Frequency Combs', '58.2'),
	('2-s2.0-85000000007', 5, 0.88, 22.0, 'Neoplasms; Therapy; Prognosis', 'Immunotherapy; Biomarkers', '95.8'),
	('2-s2.0-85000000008', 1, 0.30, 70.0, 'Sensors; Signal Processing; Wireless', 'Energy Harvesting; Sensor Nodes', '64.0'),
	('2-s2.0-85000000009', 0, NULL, NULL, NULL, NULL, NULL),
	('2-s2.0-85000000011', 6, 2.40, 5.0, 'Machine Learning; Neural Networks; Deep Learning', 'Graph Neural Networks; Node Classification', '92.4'),
	('2-s2.0-85000000012', 4, 1.05, 40.0, 'Sensors; Signal Processing; Wireless', 'Vibration Control; Actuators', '49.7');
