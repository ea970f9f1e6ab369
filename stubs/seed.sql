-- Seed data of the small working stand-in for the company server: client GEN, company 01, branch 001.
-- The users' pictures are drawn by Store when it seeds.
INSERT INTO Users(UserCode, UserName, Password, Access) VALUES ('ADMIN', 'Admin User', '1234', '107,110'),
  ('CLERK', 'Clerk User', '1234', '107');
INSERT INTO TxTypes VALUES ('DEBDSP', 'Dispatch Note'), ('DEBSOR', 'Sales Order'), ('DEBQOD', 'Quotation'),
  ('POSCSH', 'Cash Sale'), ('POSASL', 'Account Sale');
INSERT INTO FLTVehicles SELECT '01', '001', 'TRK-' || LPAD(X, 2, '0'), 'Truck ' || X, CASE WHEN MOD(X, 2) = 1 THEN 'Isuzu' ELSE 'Hino' END,
  CASE WHEN MOD(X, 2) = 1 THEN 'NPR' ELSE '300' END FROM SYSTEM_RANGE(1, 14);
INSERT INTO FLTEmployees VALUES ('01', '001', 'D001', 'John', 'Driver', 'DRIVER'), ('01', '001', 'D002', 'Peter', 'Wheel', 'DRIVER'),
  ('01', '001', 'D003', 'Sam', 'Road', 'DRIVER'), ('01', '001', 'A001', 'Ann', 'Helper', 'ASSISTANT'),
  ('01', '001', 'A002', 'Bob', 'Lift', 'ASSISTANT'), ('01', '001', 'A003', 'Cid', 'Carry', 'ASSISTANT'),
  ('01', '001', 'A004', 'Dan', 'Load', 'ASSISTANT');
INSERT INTO DEBDispHdr VALUES
  ('01', '001', 5001, 'DEBDSP', 'DN-5001', 'ACC001', 'Acme Stores', '1 Main Road', 'Central', 'Springfield', '', '1001', 'Main Warehouse', 'Deliver before noon', '1'),
  ('01', '001', 5002, 'DEBDSP', 'DN-5002', 'ACC002', 'Bright Foods', '22 Market Street', 'Harbour', 'Springfield', '', '1002', 'Main Warehouse', 'Back entrance', '1'),
  ('01', '001', 5003, 'DEBDSP', 'DN-5003', 'ACC003', 'City Hardware', '5 Mill Lane', 'Northside', 'Shelbyville', '', '2001', 'Main Warehouse', 'Call on arrival', '1');
INSERT INTO DEBDispInv SELECT CO, BRANCH, DISPATCHNO, 'POSCSH', 'CS-' || DISPATCHNO || '-' || X, ACCOUNT, NAME
  FROM DEBDispHdr, SYSTEM_RANGE(1, 2);
INSERT INTO DEBDispDet SELECT CO, BRANCH, DISPATCHNO, X, 'STK-00' || X, 'LNK-00' || X, 'Stock item ' || X, X * 2, X * 1.5
  FROM DEBDispHdr, SYSTEM_RANGE(1, 3);
INSERT INTO DOCHeader(CO, BRANCH, TXTP, DOCNO, ACCOUNT, NAME, ADDRESS1, ADDRESS2, ADDRESS3, POSTCODE, DETAILS, REFERENCE, TOTALEXCL, TOTALINCL) VALUES
  ('01', '001', 'DEBSOR', 'SO-1001', 'ACC001', 'Acme Stores', '1 Main Road', 'Central', 'Springfield', '1001', 'Weekly order', 'PO-77', 1000, 1150),
  ('01', '001', 'DEBSOR', 'SO-1002', 'ACC002', 'Bright Foods', '22 Market Street', 'Harbour', 'Springfield', '1002', 'Cold goods', 'PO-78', 200, 230),
  ('01', '001', 'DEBQOD', 'QD-2001', 'ACC003', 'City Hardware', '5 Mill Lane', 'Northside', 'Shelbyville', '2001', 'Quoted tools', 'Q-12', 450, 517.5),
  ('01', '001', 'POSCSH', 'CS-3001', 'CASH', 'Walk-in Customer', '9 Beach Road', 'Harbour', 'Springfield', '1003', 'Cash sale', 'TILL-1', 80, 92),
  ('01', '001', 'POSASL', 'AS-4001', 'ACC001', 'Acme Stores', '1 Main Road', 'Central', 'Springfield', '1001', 'Account sale', 'INV-1', 300, 345),
  ('01', '001', 'POSASL', 'AS-4002', 'ACC004', 'Delta Motors', '70 Ring Road', 'Eastgate', 'Shelbyville', '2002', 'Spare parts', 'INV-2', 640, 736);
INSERT INTO DOCDetails SELECT CO, BRANCH, TXTP, DOCNO, X, 'STK-00' || X, 'LNK-00' || X, 'Stock item ' || X, X, X * 0.5
  FROM DOCHeader, SYSTEM_RANGE(1, 3) WHERE X <= CASE WHEN TXTP LIKE 'POS%' THEN 2 ELSE 3 END;
INSERT INTO DELTripSheetHead(CO, Branch, SheetNo, TranDate, TranTime, RegNo, Driver, Assistant1, Assistant2, StartKM, Status, Comments) VALUES
  ('01', '001', '1001', '2024-05-02', '07:30:00', 'TRK-01', 'D001', 'A001', 'A002', 0, '1', 'Morning run, driver''s pick'),
  ('01', '001', '1002', '2024-05-02', '08:00:00', 'TRK-02', 'D002', '', '', 1000, '2', '');
INSERT INTO DELTripSheetDetl(CO, BRANCH, SHEETNO, TXTP, DOCNO, DISPATCHNO, ACCOUNT, NAME, ADDRESS1, ADDRESS2, ADDRESS3, ADDRESS4, POSTCODE)
  SELECT CO, BRANCH, '1001', TXTP, DOCNO, DISPATCHNO, ACCOUNT, NAME, ADDRESS1, ADDRESS2, ADDRESS3, ADDRESS4, POSTCODE FROM DEBDispHdr WHERE DISPATCHNO = 5001
  UNION ALL SELECT CO, BRANCH, '1001', TXTP, DOCNO, 0, ACCOUNT, NAME, ADDRESS1, ADDRESS2, ADDRESS3, ADDRESS4, POSTCODE FROM DOCHeader WHERE DOCNO = 'CS-3001'
  UNION ALL SELECT CO, BRANCH, '1002', TXTP, DOCNO, 0, ACCOUNT, NAME, ADDRESS1, ADDRESS2, ADDRESS3, ADDRESS4, POSTCODE FROM DOCHeader WHERE DOCNO = 'SO-1001';
INSERT INTO DELTripSheetLog(CO, Branch, SheetNo, LogDate, LogTime, LogUser, Action, Comment) VALUES
  ('01', '001', '1001', '2024-05-02', '07:30:00', 'ADMIN', 'START', 'Morning run');
