-- STAND-IN for the fax platform's database, which is not part of this project. It holds only
-- the tables and procedures that SimulateSender calls, each written from that caller's side,
-- so the simulator runs against the local MariaDB. Loaded by setup_db.sh.

CREATE TABLE IF NOT EXISTS tbl_customer (
	fCustomerID INT NOT NULL PRIMARY KEY,
	fTotalMoney BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_fax_info (
	fTaskID BIGINT NOT NULL PRIMARY KEY,
	fSecondProxy INT NULL,
	fAccount VARCHAR(64) NOT NULL,
	fCallResult INT NULL
);

-- the send queue; fStatus 0 is waiting
CREATE TABLE IF NOT EXISTS t_fax_queue (
	fSysID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	fTaskID BIGINT NOT NULL,
	fSerial VARCHAR(64) NOT NULL,
	fStatus INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_fax_bill (
	fBillID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	fAccount VARCHAR(64) NOT NULL,
	fTaskID BIGINT NOT NULL,
	fBillType INT NOT NULL,
	fMoney INT NOT NULL,
	fRealMoney INT NOT NULL,
	fParam6 INT NOT NULL,
	fParam7 INT NOT NULL,
	fCallTime INT NOT NULL,
	fCallResult INT NOT NULL,
	fSendResult INT NOT NULL,
	fSendResult2 INT NOT NULL,
	fBillTime DATETIME NOT NULL,
	fStatus INT NOT NULL,
	fParam14 INT NOT NULL
);

DROP PROCEDURE IF EXISTS SP_GetTaskInfo;
DROP PROCEDURE IF EXISTS SP_SetTaskStatus;
DROP PROCEDURE IF EXISTS SP_Fax2_GetFaxCallInfo;
DROP PROCEDURE IF EXISTS SP_fax2_CallFailure;
DROP PROCEDURE IF EXISTS SP_Fax2_WriteBill;

DELIMITER //

-- the oldest waiting task as (sys id, task id, serial); an empty queue is an error
CREATE PROCEDURE SP_GetTaskInfo()
BEGIN
	DECLARE vSysID BIGINT DEFAULT NULL;
	SELECT fSysID INTO vSysID FROM t_fax_queue WHERE fStatus = 0 ORDER BY fSysID LIMIT 1;
	IF vSysID IS NULL THEN
		SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'task queue is empty';
	END IF;
	SELECT fSysID, fTaskID, fSerial FROM t_fax_queue WHERE fSysID = vSysID;
END //

CREATE PROCEDURE SP_SetTaskStatus(IN pSysID BIGINT, IN pStatus INT)
BEGIN
	UPDATE t_fax_queue SET fStatus = pStatus WHERE fSysID = pSysID;
END //

-- the account is the 4th column
CREATE PROCEDURE SP_Fax2_GetFaxCallInfo(IN pTaskID BIGINT)
BEGIN
	SELECT fTaskID, fSecondProxy, fCallResult, fAccount FROM t_fax_info WHERE fTaskID = pTaskID;
END //

CREATE PROCEDURE SP_fax2_CallFailure(IN pTaskID BIGINT, IN pCode INT)
BEGIN
	UPDATE t_fax_info SET fCallResult = pCode WHERE fTaskID = pTaskID;
END //

-- records the bill, charges the task's customer, answers the bill id
CREATE PROCEDURE SP_Fax2_WriteBill(IN pAccount VARCHAR(64), IN pTaskID BIGINT, IN pBillType INT,
	IN pMoney INT, IN pRealMoney INT, IN pParam6 INT, IN pParam7 INT, IN pCallTime INT,
	IN pCallResult INT, IN pSendResult INT, IN pSendResult2 INT, IN pBillTime DATETIME,
	IN pStatus INT, IN pParam14 INT)
BEGIN
	DECLARE vBillID BIGINT;
	INSERT INTO t_fax_bill (fAccount, fTaskID, fBillType, fMoney, fRealMoney, fParam6, fParam7,
		fCallTime, fCallResult, fSendResult, fSendResult2, fBillTime, fStatus, fParam14)
	VALUES (pAccount, pTaskID, pBillType, pMoney, pRealMoney, pParam6, pParam7,
		pCallTime, pCallResult, pSendResult, pSendResult2, pBillTime, pStatus, pParam14);
	SET vBillID = LAST_INSERT_ID();
	UPDATE tbl_customer SET fTotalMoney = fTotalMoney - pMoney
		WHERE fCustomerID = (SELECT fSecondProxy FROM t_fax_info WHERE fTaskID = pTaskID);
	SELECT CAST(vBillID AS SIGNED INTEGER);
END //

DELIMITER ;
