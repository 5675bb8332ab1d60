-- Tables of the embedded database, as the given SQL and the entities name them.
-- Loaded by the platform stand-in when its database starts. Main tables key on fid;
-- the _l tables hold multi-language texts per fid and flocaleid.

CREATE TABLE t_bas_immapping (
    fid BIGINT NOT NULL PRIMARY KEY,
    fimtypeid VARCHAR,
    fopenid VARCHAR,
    fencryopenid VARCHAR,
    fuserid BIGINT
);

CREATE TABLE t_bas_printtplinfo (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillformid VARCHAR,
    fenable VARCHAR,
    fieldlist VARCHAR,
    fisdefault VARCHAR DEFAULT '0',
    fprinttplid VARCHAR,
    ftlike VARCHAR,
    ftype VARCHAR
);

CREATE TABLE t_bos_appparameter (
    fid BIGINT NOT NULL PRIMARY KEY,
    fappid VARCHAR,
    forgid BIGINT,
    fkey VARCHAR,
    fvalue BOOLEAN
);

-- workflow application parameters with the value the platform ships them with (org 0: no org of its own)
INSERT INTO t_bos_appparameter (fid, fappid, forgid, fkey, fvalue) VALUES (900101, 'a479ec06000000ac', 0, 'showurlinwfsms', TRUE);
INSERT INTO t_bos_appparameter (fid, fappid, forgid, fkey, fvalue) VALUES (900102, 'a479ec06000000ac', 0, 'displaysetting', FALSE);

-- the platform's form metadata: a form's id is text, as the platform gives it
CREATE TABLE t_bos_formmeta (
    fid VARCHAR NOT NULL PRIMARY KEY,
    fnumber VARCHAR
);

CREATE TABLE t_bpm_billrelationtype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE t_bpm_execonversion (
    fid BIGINT NOT NULL PRIMARY KEY,
    factivityid VARCHAR,
    fconverttype VARCHAR,
    fprocinstid BIGINT,
    fsrcbusinesskey VARCHAR,
    fsrcentitynumber VARCHAR,
    fsrcexecutionid BIGINT,
    ftagbusinesskey VARCHAR,
    ftagentitynumber VARCHAR,
    ftagexecutionid BIGINT
);

CREATE TABLE t_bpm_relationmodel (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    frelationtype VARCHAR
);

CREATE TABLE t_evt_deadletterjob (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbusinesskey VARCHAR,
    fentitynumber VARCHAR
);

CREATE TABLE t_evt_event (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreater VARCHAR,
    fenable VARCHAR,
    fentity VARCHAR,
    fentityname VARCHAR,
    fentrabillname VARCHAR,
    fnumber VARCHAR,
    fstatus VARCHAR,
    fsubject VARCHAR,
    ftype VARCHAR
);

CREATE TABLE t_evt_event_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR
);

CREATE TABLE t_evt_jobrecord (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizkey VARCHAR,
    fbusinesskey VARCHAR,
    fcreatedate TIMESTAMP,
    fduedate TIMESTAMP,
    fduration BIGINT,
    felementid VARCHAR,
    fendtime TIMESTAMP,
    fentitynumber VARCHAR,
    fexceptionmsg VARCHAR,
    fexclusive VARCHAR DEFAULT '0',
    fexecutionid BIGINT,
    fexecutor VARCHAR,
    fhandlercfg VARCHAR,
    fhandlertype VARCHAR,
    flockexptime TIMESTAMP,
    flockownerid VARCHAR,
    fmodifydate TIMESTAMP,
    foperation VARCHAR,
    fprocdefid BIGINT,
    fprocessinstanceid BIGINT,
    frepeat VARCHAR,
    fretries INT,
    frooteventinstid BIGINT,
    frootjobid BIGINT,
    froottraceno VARCHAR,
    fsource VARCHAR,
    fsrcjobid BIGINT,
    fsrctraceid VARCHAR,
    fstate VARCHAR,
    fsuccess VARCHAR DEFAULT '0',
    ftype VARCHAR
);

CREATE TABLE t_evt_log (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbusinesskey VARCHAR,
    fcontent VARCHAR,
    fentitynumber VARCHAR,
    feventid BIGINT,
    feventnumber VARCHAR,
    fscene VARCHAR,
    fserviceid BIGINT,
    fsubscribeid BIGINT,
    fjobid BIGINT
);

CREATE TABLE t_evt_service (
    fid BIGINT NOT NULL PRIMARY KEY,
    fimplementation VARCHAR,
    fnumber VARCHAR,
    fstatus VARCHAR
);

CREATE TABLE t_evt_subscription (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillno VARCHAR,
    fentitynumber VARCHAR,
    ferrornotify VARCHAR,
    ferrorstrategy VARCHAR,
    fevent VARCHAR,
    feventnumber VARCHAR,
    fexecutorvalue VARCHAR,
    fexpression VARCHAR,
    fnumber VARCHAR,
    foperation VARCHAR,
    fprocdefid BIGINT,
    fservice BIGINT,
    fserviceconfig VARCHAR,
    fservicenumber VARCHAR,
    fstatus VARCHAR
);

CREATE TABLE t_meta_formdesign (
    fid BIGINT NOT NULL PRIMARY KEY,
    fenable VARCHAR,
    fnumber VARCHAR
);

CREATE TABLE t_meta_formdesign_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fentitynumber VARCHAR,
    fname VARCHAR,
    foperation VARCHAR,
    fprocdefid VARCHAR
);

CREATE TABLE t_sch_errorjob (
    fid BIGINT NOT NULL PRIMARY KEY,
    ferrorreason VARCHAR,
    fexecutetime TIMESTAMP,
    fjobid BIGINT,
    frunat VARCHAR,
    ftaskdefineid BIGINT,
    ftaskid BIGINT
);

CREATE TABLE t_sch_job (
    fid BIGINT NOT NULL PRIMARY KEY,
    ferrorreason VARCHAR,
    fexecutetime TIMESTAMP,
    fjobid BIGINT,
    fnumber VARCHAR,
    frunat VARCHAR,
    ftaskdefineid BIGINT,
    ftaskid BIGINT
);

CREATE TABLE t_sch_job_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR
);

CREATE TABLE t_sch_schedule (
    fid BIGINT NOT NULL PRIMARY KEY
);

CREATE TABLE t_sch_schedule_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR
);

CREATE TABLE t_sch_task (
    fid BIGINT NOT NULL PRIMARY KEY,
    fappid BIGINT,
    fdispatchtime TIMESTAMP,
    fendtime TIMESTAMP,
    fjobid BIGINT,
    fnumber VARCHAR,
    frunat VARCHAR,
    fruntime VARCHAR,
    fscheduleid BIGINT,
    fstatus VARCHAR
);

CREATE TABLE t_sch_taskdefine (
    fid BIGINT NOT NULL PRIMARY KEY,
    fappid VARCHAR,
    fnumber VARCHAR,
    fscheduleid BIGINT
);

CREATE TABLE t_sch_taskdefine_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR
);

CREATE TABLE t_sec_user (
    fid BIGINT NOT NULL PRIMARY KEY,
    favatar VARCHAR,
    fenable VARCHAR,
    fnumber VARCHAR,
    fopenid VARCHAR,
    ftruename VARCHAR,
    fusername VARCHAR
);

CREATE TABLE t_sec_user_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    ftruename VARCHAR
);

CREATE TABLE t_wf_administrator (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT,
    ftype VARCHAR,
    fcreatedate TIMESTAMP,
    fmodifydate TIMESTAMP
);

CREATE TABLE t_wf_adminorgentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    forgidid BIGINT,
    forgtype VARCHAR,
    fincludesuborg CHAR(1) DEFAULT '0'
);

CREATE TABLE t_wf_adminappentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    fbiztype VARCHAR,
    fappids VARCHAR,
    fappnumbers VARCHAR,
    fappnames VARCHAR,
    freceivemsg CHAR(1) DEFAULT '0'
);

CREATE TABLE t_wf_auditpointinstance (
    fid BIGINT NOT NULL PRIMARY KEY,
    fauditpointseq INT,
    fprocessinstanceid BIGINT,
    fexecutionid BIGINT,
    factivityinstanceid BIGINT,
    ftaskid BIGINT,
    factid VARCHAR,
    fassigneeid BIGINT,
    fassigneename VARCHAR,
    fentitynumber VARCHAR,
    fbusinesskey VARCHAR,
    ftype VARCHAR,
    fcondition VARCHAR,
    fdisplay VARCHAR DEFAULT '0',
    fdisplayname VARCHAR,
    fdescriptionexpression VARCHAR,
    fdescription VARCHAR,
    fbusinessrule VARCHAR,
    ffailedreasonexpression VARCHAR,
    fcheckresult VARCHAR,
    ffailedreason VARCHAR,
    fimmediately VARCHAR DEFAULT '0',
    fneedmark VARCHAR DEFAULT '0',
    fneedreason VARCHAR DEFAULT '0'
);

CREATE TABLE t_wf_auditpointinstance_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fassigneename VARCHAR,
    fdisplayname VARCHAR,
    fdescriptionexpression VARCHAR,
    fdescription VARCHAR,
    ffailedreasonexpression VARCHAR,
    ffailedreason VARCHAR
);

CREATE TABLE t_wf_basedatarefrecord (
    fid BIGINT NOT NULL PRIMARY KEY,
    factivityid VARCHAR,
    fprocdefid BIGINT,
    fprocnum VARCHAR,
    fproperty VARCHAR,
    fschemeid BIGINT,
    ftype VARCHAR,
    fvalue VARCHAR
);

CREATE TABLE t_wf_billsubjectmodel (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR,
    fformkey VARCHAR
);

CREATE TABLE t_wf_circulaterelation (
    fid BIGINT NOT NULL PRIMARY KEY,
    factid VARCHAR,
    fbillno VARCHAR,
    fbilltype VARCHAR,
    fbiztraceno VARCHAR,
    fbusinessid VARCHAR,
    fbusinesskey VARCHAR,
    fcreatedate TIMESTAMP,
    fcreatorid BIGINT,
    fduration BIGINT,
    fendtime TIMESTAMP,
    fendtype VARCHAR DEFAULT ' ',
    fentitynumber VARCHAR,
    fmodifydate TIMESTAMP,
    fprocesstype VARCHAR,
    fprocinstid BIGINT,
    frealduration BIGINT,
    fstartactid VARCHAR,
    fstatus VARCHAR,
    fsourceid VARCHAR,
    fparentprocinstid BIGINT,
    fexecutionid BIGINT,
    factinstid BIGINT,
    factivityid VARCHAR,
    facttype VARCHAR,
    fbizeventid BIGINT,
    ftype VARCHAR,
    fprocidentifier VARCHAR,
    fbizidentifier VARCHAR,
    fmodifierid BIGINT
);

CREATE TABLE t_wf_circulaterelation_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fbiztracedesc VARCHAR
);

CREATE TABLE t_wf_eventsubscription (
    fid BIGINT NOT NULL PRIMARY KEY,
    feventtype VARCHAR,
    feventname VARCHAR,
    fexecutionid BIGINT,
    fprocessinstanceid BIGINT,
    fprocessdefinitionid BIGINT,
    factivityid VARCHAR,
    fbusinesskey VARCHAR,
    fconfiguration VARCHAR,
    fversion VARCHAR
);

CREATE TABLE t_wf_commonauditcommenttree (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    fenable VARCHAR,
    fdecisiontype VARCHAR,
    fgroup BIGINT
);

CREATE TABLE t_wf_commonauditcommenttree_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR
);

CREATE TABLE t_wf_concurrentdata (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatedate TIMESTAMP,
    fdata VARCHAR,
    fmodifydate TIMESTAMP,
    fparam VARCHAR,
    fstate VARCHAR,
    ftype VARCHAR
);

CREATE TABLE t_wf_conditionrule (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftype VARCHAR,
    fexpression VARCHAR,
    fplugin VARCHAR,
    fconditionrule VARCHAR,
    fprocdefid BIGINT,
    felementid VARCHAR
);

CREATE TABLE t_wf_conditionruleentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    fparamnumber VARCHAR,
    foperation VARCHAR,
    fvalue VARCHAR,
    fvaluetype VARCHAR,
    flogic VARCHAR
);

CREATE TABLE t_wf_conditionrule_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fshowtext VARCHAR
);

CREATE TABLE t_wf_cooperation_def (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fstatus VARCHAR,
    fcreator BIGINT,
    fenable VARCHAR,
    fmasterid BIGINT,
    fservicename VARCHAR,
    fappkey VARCHAR,
    fcloudkey VARCHAR
);

CREATE TABLE t_wf_cooperation_defentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    freltypenum VARCHAR,
    freltypename VARCHAR,
    fapimethod VARCHAR
);

CREATE TABLE t_wf_confcenter (
    fid BIGINT NOT NULL PRIMARY KEY,
    fkey VARCHAR,
    ftype VARCHAR,
    fvalue VARCHAR
);

-- settings the platform ships with a value: those the event center's scheduled tasks read, and how many key
-- (sensitive) fields may be chosen
INSERT INTO t_wf_confcenter (fid, fkey, fvalue) VALUES (900001, 'bec.schedule.statisticsdays', '10');
INSERT INTO t_wf_confcenter (fid, fkey, fvalue) VALUES (900002, 'deleteEventClosedJobMaxCount', '1000');
INSERT INTO t_wf_confcenter (fid, fkey, fvalue) VALUES (900003, 'workflow.sensitiveField.selectcount', '5');

CREATE TABLE t_wf_deadletterjob (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbiztraceno VARCHAR,
    fbusinesskey VARCHAR,
    fcreatedate TIMESTAMP,
    felementid VARCHAR,
    fentitynumber VARCHAR,
    ferrorcode VARCHAR,
    ferrortype VARCHAR DEFAULT ' ',
    fexceptionmsg VARCHAR,
    fexceptionstackmsg VARCHAR,
    fexecutionid BIGINT,
    fhandlercfg VARCHAR,
    fhandlertype VARCHAR,
    foperation VARCHAR,
    fprocdefid BIGINT,
    fprocessinstanceid BIGINT,
    fprocesstype VARCHAR DEFAULT ' ',
    fprocinstid BIGINT,
    froottraceno VARCHAR,
    fsolution VARCHAR,
    ftype VARCHAR
);

CREATE TABLE t_wf_deadletterjob_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    felementname VARCHAR,
    fentrabillname VARCHAR,
    fname VARCHAR,
    fsubject VARCHAR
);

CREATE TABLE t_wf_delegatesetting (
    fid BIGINT NOT NULL PRIMARY KEY,
    fstatus VARCHAR,
    fassignorid BIGINT,
    ftrusteeid BIGINT,
    fscope VARCHAR,
    fprocessdefinitionid BIGINT DEFAULT 0,
    fdelegatenodeid VARCHAR DEFAULT ' ',
    fentrabillid VARCHAR DEFAULT ' ',
    fdelegaterule VARCHAR,
    fdelegateexpression VARCHAR,
    fsendmsgtoassignor VARCHAR DEFAULT '0',
    freceivetodotask VARCHAR DEFAULT '0',
    fdelegatetodo VARCHAR DEFAULT '0',
    fcreatedate TIMESTAMP,
    fcreatorid BIGINT,
    fmodifydate TIMESTAMP,
    fmodifierid BIGINT,
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP
);

CREATE TABLE t_wf_delegatesetting_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fdelegatenodename VARCHAR,
    fdeleruleshowtext VARCHAR
);

CREATE TABLE t_wf_durationdetail (
    fid BIGINT NOT NULL PRIMARY KEY,
    fprocessinstanceid BIGINT,
    factivityid VARCHAR,
    fjobid BIGINT,
    ftaskid BIGINT,
    ftype VARCHAR,
    fstarttime TIMESTAMP,
    fundosuspendtime TIMESTAMP,
    ferrortype VARCHAR
);

CREATE TABLE t_wf_dynconfscheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    fstate VARCHAR,
    fprocdefid BIGINT,
    fparentschemeid BIGINT,
    fjsonresourceid BIGINT,
    fconditionid BIGINT,
    fisdefault VARCHAR DEFAULT '0',
    fmodifydate TIMESTAMP
);

CREATE TABLE t_wf_dynconfscheme_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR,
    fdescription VARCHAR,
    fconditiontext VARCHAR
);

CREATE TABLE t_wf_eventlogentry (
    fid BIGINT NOT NULL PRIMARY KEY,
    fprocessinstanceid BIGINT,
    fbusinesskey VARCHAR
);

CREATE TABLE t_wf_evtlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbusinesskey VARCHAR,
    fcreatedate TIMESTAMP,
    fjobtype VARCHAR,
    fmessageid BIGINT,
    fprocinstid BIGINT,
    freceiverid BIGINT,
    fsendtime TIMESTAMP,
    ftimestamp TIMESTAMP,
    fuserid BIGINT
);

CREATE TABLE t_wf_execution (
    fid BIGINT NOT NULL PRIMARY KEY,
    factid VARCHAR DEFAULT ' ',
    factivityname VARCHAR,
    fas VARCHAR,
    fassignee VARCHAR,
    fassigneeid BIGINT,
    fbatchnumber VARCHAR,
    fbillno VARCHAR,
    fbilltype VARCHAR,
    fbiztraceno VARCHAR,
    fbusinessid VARCHAR,
    fbusinesskey VARCHAR,
    fcontrol VARCHAR,
    fcreatedate TIMESTAMP,
    fcreatorid BIGINT,
    fduration BIGINT,
    fendtime TIMESTAMP,
    fendtype VARCHAR DEFAULT ' ',
    fentitynumber VARCHAR,
    fentrabillname VARCHAR,
    fformkey VARCHAR,
    fisactive VARCHAR DEFAULT '0',
    fisdisplay VARCHAR DEFAULT '0',
    fisscope VARCHAR DEFAULT '0',
    fmainorgid BIGINT,
    fmodifierid BIGINT,
    fmodifydate TIMESTAMP,
    fname VARCHAR,
    fparentid BIGINT,
    fprocdefid BIGINT,
    fprocesstype VARCHAR,
    fprocinstid BIGINT,
    frealduration BIGINT,
    frootprocinstid BIGINT,
    fstartactid VARCHAR,
    fstarterid BIGINT,
    fstartuserid BIGINT,
    fstatus VARCHAR,
    fsubject VARCHAR,
    fsuperexec BIGINT DEFAULT 0,
    fsuspensionstate VARCHAR,
    ftaskdefid VARCHAR,
    ftaskdefkey VARCHAR,
    ftime TIMESTAMP,
    fuserid BIGINT,
    fschemeid BIGINT,
    fcurrentactinstid BIGINT,
    fcurrenttaskid BIGINT,
    fmultiinstanceroot VARCHAR DEFAULT '0',
    fbillexecution VARCHAR DEFAULT '0'
);

CREATE TABLE t_wf_execution_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    factivityname VARCHAR,
    fentrabillname VARCHAR,
    fname VARCHAR,
    fsubject VARCHAR,
    fpresentassignee VARCHAR,
    fstarusernameformat VARCHAR
);

CREATE TABLE t_wf_expressionext (
    fid BIGINT NOT NULL PRIMARY KEY,
    fispreinsdata VARCHAR DEFAULT '0',
    fnumber VARCHAR,
    fparseclass VARCHAR
);

CREATE TABLE t_wf_failedjob (
    fid BIGINT NOT NULL PRIMARY KEY,
    foccurrencetime TIMESTAMP
);

CREATE TABLE t_wf_feedback (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbusinesskey VARCHAR,
    fcreatedate TIMESTAMP,
    fcreatorid BIGINT,
    fprocessinstanceid BIGINT,
    ftaskid BIGINT
);

CREATE TABLE t_wf_feedback_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    ffeedbackmsg VARCHAR
);

CREATE TABLE t_wf_gebytearray (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcontent VARCHAR,
    flocaleid VARCHAR,
    fpkid BIGINT,
    fname VARCHAR,
    fgenerated VARCHAR DEFAULT '0',
    fdeploymentid BIGINT,
    fcurrentlanguage VARCHAR
);

CREATE TABLE t_wf_gebytearray_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fcontent VARCHAR
);

CREATE TABLE t_wf_hiactinst (
    fid BIGINT NOT NULL PRIMARY KEY,
    factid VARCHAR,
    fassignee VARCHAR,
    fbusinesskey VARCHAR,
    fcreatedate TIMESTAMP,
    fcycle VARCHAR,
    fdecisiontype VARCHAR,
    fendtime TIMESTAMP,
    fgroupid VARCHAR,
    fmessageid BIGINT,
    fparenttaskid BIGINT,
    fprocinstid BIGINT,
    freceiverid BIGINT,
    freeze VARCHAR,
    fresultnumber VARCHAR,
    fsendtime TIMESTAMP,
    fstep INT,
    ftaskid BIGINT,
    ftime TIMESTAMP,
    ftimestamp VARCHAR,
    fuserid BIGINT,
    factivityname VARCHAR,
    factivitytype VARCHAR,
    fprocdefid BIGINT,
    fexecutionid BIGINT,
    fexecutiontype VARCHAR DEFAULT ' ',
    fcalledprocinstid BIGINT,
    fassigneeid BIGINT,
    fsourceelementid BIGINT,
    ftargetelementid BIGINT,
    fjoinflag VARCHAR,
    fentitynumber VARCHAR,
    fbillno VARCHAR,
    fduration BIGINT,
    frealduration BIGINT
);

CREATE TABLE t_wf_hiattachment (
    fid BIGINT NOT NULL PRIMARY KEY,
    factivityid VARCHAR,
    fbizidentifykey VARCHAR,
    fbusinesskey VARCHAR,
    fcategory VARCHAR,
    fcontentid BIGINT,
    fcreatedate TIMESTAMP,
    fdecisiontype VARCHAR,
    fdescription VARCHAR,
    fentitynumber VARCHAR,
    fgroupid VARCHAR,
    fhandlestate VARCHAR,
    fispublic VARCHAR DEFAULT '0',
    fmodifydate TIMESTAMP,
    fname VARCHAR,
    fownerid BIGINT,
    fparenttaskid BIGINT,
    fprocinstid BIGINT,
    fresultnumber VARCHAR,
    frichtextmessage VARCHAR,
    fstarterid BIGINT,
    fstep INT,
    fsubprocessinstanceid BIGINT,
    ftaskdefid VARCHAR,
    ftaskid BIGINT,
    fterminalway VARCHAR,
    ftime TIMESTAMP,
    ftype VARCHAR,
    furlid VARCHAR,
    fuserid BIGINT,
    fyzjgroupid VARCHAR
);

CREATE TABLE t_wf_hiattachment_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL
);

CREATE TABLE t_wf_hicomment (
    fid BIGINT NOT NULL PRIMARY KEY,
    factid VARCHAR,
    factivityid VARCHAR,
    fassignee VARCHAR,
    fassigneeid BIGINT,
    fbillno VARCHAR,
    fbilltype VARCHAR,
    fbusinesskey VARCHAR,
    fcategory VARCHAR,
    fcreatedate TIMESTAMP,
    fcreatorid BIGINT,
    fcycle INT,
    fdecisiontype VARCHAR,
    fdelegateid BIGINT,
    fendtime TIMESTAMP,
    fendtype VARCHAR DEFAULT ' ',
    fentitynumber VARCHAR,
    fexecutiontype VARCHAR DEFAULT ' ',
    fextendformat VARCHAR,
    fgroupid VARCHAR DEFAULT ' ',
    fhandlestate VARCHAR,
    fisdisplay VARCHAR DEFAULT '0',
    flocaleid VARCHAR,
    fownerid BIGINT,
    fparentid BIGINT,
    fprocessingmobilepage VARCHAR,
    fprocessingpage VARCHAR,
    fprocinstid BIGINT,
    fresultnumber VARCHAR,
    fstarterid BIGINT,
    fstep INT DEFAULT 0,
    ftaskid BIGINT,
    ftime TIMESTAMP,
    ftimestamp VARCHAR,
    ftype VARCHAR,
    fuserid BIGINT DEFAULT 0,
    fusername VARCHAR,
    fcurrentsubject VARCHAR,
    frichtextmessage VARCHAR,
    fispublic VARCHAR DEFAULT '0',
    fbizidentifykey VARCHAR,
    fterminalway VARCHAR,
    fsubprocessinstanceid BIGINT,
    fmessage VARCHAR,
    fusernameformatter VARCHAR,
    fresultname VARCHAR,
    ftrustname VARCHAR,
    factivityname VARCHAR,
    fsubactivityname VARCHAR
);

CREATE TABLE t_wf_hicomment_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fcurrentsubject VARCHAR,
    fsubject VARCHAR,
    fmessage VARCHAR,
    fusernameformatter VARCHAR,
    fresultname VARCHAR,
    fassignee VARCHAR,
    factivityname VARCHAR,
    fsubactivityname VARCHAR,
    ftrustname VARCHAR
);

CREATE TABLE t_wf_hiconditionalrulemodel (
    fid BIGINT NOT NULL PRIMARY KEY,
    fconditionalruleid BIGINT,
    fcreatedate TIMESTAMP,
    fdescription VARCHAR,
    fexpression VARCHAR,
    finvalidtime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifydate TIMESTAMP,
    fplugin VARCHAR,
    fprocdefid BIGINT,
    fshowtext VARCHAR,
    fvalidtime TIMESTAMP,
    fversion VARCHAR
);

CREATE TABLE t_wf_hiconditioninst (
    fid BIGINT NOT NULL PRIMARY KEY,
    factivityid VARCHAR,
    factivityinstid BIGINT,
    fbusinesskey VARCHAR,
    fconditionalruleid BIGINT,
    fcreatedate TIMESTAMP,
    fdurationinmillis VARCHAR,
    fendtime TIMESTAMP,
    fexecutionid BIGINT,
    fexpression VARCHAR,
    fkey VARCHAR,
    flogmsg VARCHAR,
    fmodifydate TIMESTAMP,
    fprocessdefinitionid BIGINT,
    fprocessinstanceid BIGINT,
    fversion VARCHAR
);

CREATE TABLE t_wf_hifeedback (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbusinesskey VARCHAR,
    fcreatedate TIMESTAMP,
    fcreatorid BIGINT,
    fprocessinstanceid BIGINT,
    ftaskid BIGINT
);

CREATE TABLE t_wf_hifeedback_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    ffeedbackmsg VARCHAR
);

CREATE TABLE t_wf_himessage (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatedate TIMESTAMP,
    fmessageid BIGINT,
    freceiverid BIGINT,
    fsendtime TIMESTAMP
);

CREATE TABLE t_wf_himsgreceiver (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatedate TIMESTAMP,
    fmessageid BIGINT,
    freceiverid BIGINT,
    fsendtime TIMESTAMP
);

CREATE TABLE t_wf_hiparticipant (
    fid BIGINT NOT NULL PRIMARY KEY,
    fassignee VARCHAR,
    fbusinesskey VARCHAR,
    fcreatedate TIMESTAMP,
    fdelegateid BIGINT,
    fendtime TIMESTAMP,
    fisadminforward VARCHAR DEFAULT '0',
    fownerid BIGINT,
    fprocinstid BIGINT,
    fruleid BIGINT,
    fsendtime TIMESTAMP,
    ftaskid BIGINT,
    ftimestamp VARCHAR,
    ftype VARCHAR,
    fuserid BIGINT,
    fisdisplay VARCHAR DEFAULT '0'
);

CREATE TABLE t_wf_hiparticipant_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    ftaskid VARCHAR,
    ftime VARCHAR,
    ftype VARCHAR,
    fuserid VARCHAR,
    fusername VARCHAR,
    fusernameformatter VARCHAR
);

CREATE TABLE t_wf_hiprocinst (
    fid BIGINT NOT NULL PRIMARY KEY,
    factid VARCHAR,
    factivityid VARCHAR,
    factivityname VARCHAR,
    fassignee VARCHAR,
    fassigneeid BIGINT,
    fbillno VARCHAR,
    fbilltype VARCHAR,
    fbizidentifykey VARCHAR,
    fbiztraceno VARCHAR,
    fbusinessid VARCHAR,
    fbusinesskey VARCHAR,
    fcontrol VARCHAR,
    fcreatedate TIMESTAMP,
    fcreatorid BIGINT,
    fdecisiontype VARCHAR,
    fdeletereason VARCHAR,
    fdescription VARCHAR,
    fduration BIGINT,
    fendactivityid VARCHAR,
    fendtime TIMESTAMP,
    fendtype VARCHAR DEFAULT ' ',
    fentitynumber VARCHAR,
    fentrabillname VARCHAR,
    fformkey VARCHAR,
    fgroupid VARCHAR,
    fisdisplay VARCHAR DEFAULT '0',
    fmainorgid BIGINT,
    fmodifierid BIGINT,
    fmodifydate TIMESTAMP,
    fname VARCHAR,
    forgviewid BIGINT,
    fownerid BIGINT,
    fparentid BIGINT,
    fprocdefid BIGINT,
    fprocesstype VARCHAR,
    fprocinstid BIGINT,
    frealduration BIGINT,
    fresultnumber VARCHAR,
    fschemeid BIGINT,
    fsourcesystem VARCHAR,
    fstartactid VARCHAR,
    fstarterid BIGINT,
    fstartname VARCHAR,
    fstartuserid BIGINT,
    fstarusernameformat VARCHAR,
    fstatus VARCHAR,
    fstep INT,
    fsubject VARCHAR,
    fsuperprocinstid BIGINT,
    ftaskdefid VARCHAR,
    ftaskdefkey VARCHAR,
    ftaskid BIGINT,
    ftestingplanid BIGINT,
    ftime TIMESTAMP,
    ftimestamp VARCHAR,
    ftype VARCHAR,
    fuserid BIGINT,
    fusernameformatter VARCHAR
);

CREATE TABLE t_wf_hiprocinst_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fentrabillname VARCHAR,
    fname VARCHAR,
    fstartname VARCHAR,
    fstarusernameformat VARCHAR,
    fsubject VARCHAR
);

CREATE TABLE t_wf_hitaskinst (
    fid BIGINT NOT NULL PRIMARY KEY,
    fassignee VARCHAR,
    fassigneeid BIGINT,
    fbillno VARCHAR,
    fbilltype VARCHAR,
    fbusinesskey VARCHAR,
    fcategory VARCHAR,
    fcontrol VARCHAR,
    fcreatedate TIMESTAMP,
    fcreatorid BIGINT,
    fdelegateid BIGINT,
    fendtime TIMESTAMP,
    fendtype VARCHAR DEFAULT ' ',
    fentitynumber VARCHAR,
    fexecutiontype VARCHAR DEFAULT ' ',
    fextendformat VARCHAR,
    fformkey VARCHAR,
    fhandlestate VARCHAR,
    fisdisplay VARCHAR DEFAULT '0',
    fownerid BIGINT,
    fparentid BIGINT,
    fprocdefid BIGINT,
    fprocessingmobilepage VARCHAR,
    fprocessingpage VARCHAR,
    fprocinstid BIGINT,
    fstarterid BIGINT,
    ftaskdefid VARCHAR,
    ftaskdefkey VARCHAR,
    ftaskid BIGINT,
    ftime TIMESTAMP,
    ftimestamp VARCHAR,
    ftype VARCHAR,
    fuserid BIGINT,
    fentityname VARCHAR,
    fstartname VARCHAR,
    fsubject VARCHAR,
    fname VARCHAR,
    fsendername VARCHAR,
    fsendernameformat VARCHAR,
    fstartnameformat VARCHAR,
    fpresentassignee VARCHAR,
    fbiz_date TIMESTAMP,
    fbiz_number DECIMAL(23,10),
    fbiz_str1 VARCHAR,
    fbiz_str2 VARCHAR
);

CREATE TABLE t_wf_hitaskinst_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fcurrentsubject VARCHAR,
    fsubject VARCHAR,
    fname VARCHAR,
    fentityname VARCHAR,
    fstartname VARCHAR,
    fsendername VARCHAR,
    fsendernameformat VARCHAR,
    fstartnameformat VARCHAR,
    fpresentassignee VARCHAR,
    fassignee VARCHAR
);

CREATE TABLE t_wf_hiuseractinst (
    fid BIGINT NOT NULL PRIMARY KEY,
    fendtime TIMESTAMP,
    fproinstid BIGINT,
    fmodifydate TIMESTAMP,
    fcreatedate TIMESTAMP,
    fcurrentactid VARCHAR,
    flastusernodeactid VARCHAR,
    fbusinesskey VARCHAR,
    fpathjson VARCHAR,
    flastnodecid VARCHAR,
    fcurrentactinstid BIGINT,
    flastnodeactinstid BIGINT,
    fexecutionid BIGINT,
    ftaskid BIGINT,
    flastnodename VARCHAR,
    fcurrentnodename VARCHAR,
    fcurrentexecutionid BIGINT,
    fjoinflag VARCHAR,
    fendtype VARCHAR
);

CREATE TABLE t_wf_hivarinst (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR,
    fprocinstid BIGINT,
    ftext VARCHAR,
    ftypename VARCHAR,
    fexecutionid BIGINT,
    ftaskid BIGINT,
    flongvalue BIGINT,
    fdoublevalue DECIMAL(23,10)
);

CREATE TABLE t_wf_modelmodifylog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fresourceid BIGINT,
    fprocdefid BIGINT,
    fschemeid BIGINT,
    fprocessnumber VARCHAR,
    felementid VARCHAR,
    felementname VARCHAR,
    fgroupname VARCHAR,
    fpropertyname VARCHAR,
    fcontent VARCHAR,
    foldval VARCHAR,
    frevision INT,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
);

CREATE TABLE t_wf_resourcerelation (
    fid BIGINT NOT NULL PRIMARY KEY,
    fprocnumber VARCHAR,
    fnewversion VARCHAR,
    fnewresourceid BIGINT,
    foriginalresourceid BIGINT,
    foriginalmodelid BIGINT,
    foriginalversion VARCHAR
);

CREATE TABLE t_wf_variableinstance (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR,
    ftypename VARCHAR,
    fexecutionid BIGINT,
    fprocinstid BIGINT,
    ftaskid BIGINT,
    ftext VARCHAR,
    flongvalue BIGINT,
    fdoublevalue DECIMAL(23,10)
);

CREATE TABLE t_wf_dynamicresource (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR,
    ftype VARCHAR,
    factivityid VARCHAR,
    factivityinstanceid BIGINT DEFAULT 0,
    fprocessinstanceid BIGINT,
    fprocessdefineid BIGINT
);

CREATE TABLE t_wf_dynamicresource_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fcontent VARCHAR
);

CREATE TABLE t_wf_hidynamicresource (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR,
    ftype VARCHAR,
    factivityid VARCHAR,
    factivityinstanceid BIGINT,
    fprocessinstanceid BIGINT,
    fprocessdefineid BIGINT,
    fdeletereason VARCHAR
);

CREATE TABLE t_wf_hidynamicresource_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fcontent VARCHAR
);

CREATE TABLE t_wf_idempotent (
    fid BIGINT NOT NULL PRIMARY KEY,
    failed VARCHAR,
    fbiztraceno VARCHAR,
    fbusinesskey VARCHAR,
    fcreatedate TIMESTAMP,
    felementid VARCHAR,
    fentitynumber VARCHAR,
    fexceptionmsg VARCHAR,
    fexecutionid BIGINT,
    fhandlercfg VARCHAR,
    fhandlertype VARCHAR,
    finstanceid BIGINT,
    foperation VARCHAR,
    fprocdefid BIGINT,
    fprocessinstanceid BIGINT,
    froottraceno VARCHAR,
    ftype VARCHAR
);

CREATE TABLE t_wf_jobrecord (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbiztraceno VARCHAR DEFAULT ' ',
    fbusinesskey VARCHAR,
    fcreatedate TIMESTAMP,
    fduedate TIMESTAMP,
    fduration BIGINT DEFAULT 0,
    felementid VARCHAR DEFAULT ' ',
    fendtime TIMESTAMP,
    fentitynumber VARCHAR DEFAULT ' ',
    fexceptionmsg VARCHAR,
    fexclusive CHAR(1),
    fexecutionid BIGINT DEFAULT 0,
    fexecutor VARCHAR DEFAULT ' ',
    fhandlercfg VARCHAR,
    fhandlertype VARCHAR,
    flockexptime TIMESTAMP,
    flockownerid VARCHAR DEFAULT ' ',
    fmodifydate TIMESTAMP,
    foperation VARCHAR DEFAULT ' ',
    forgunitid BIGINT,
    forgviewid BIGINT,
    fprocdefid BIGINT DEFAULT 0,
    fprocessinstanceid BIGINT DEFAULT 0,
    fprocesstype VARCHAR DEFAULT ' ',
    frepeat VARCHAR DEFAULT ' ',
    fretries INT DEFAULT 3,
    frootjobid BIGINT DEFAULT 0,
    froottraceno VARCHAR DEFAULT ' ',
    fsource VARCHAR DEFAULT ' ',
    fsrcjobid BIGINT DEFAULT 0,
    fstate VARCHAR,
    fsuccess CHAR(1) DEFAULT '0',
    ftaskid BIGINT,
    ftype VARCHAR DEFAULT ' '
);

CREATE TABLE t_wf_keyauditor (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    forgunit BIGINT,
    fenable VARCHAR DEFAULT '1'
);

CREATE TABLE t_wf_keyauditor_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR
);

CREATE TABLE t_wf_keyauditorentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    ffbasedataidid BIGINT
);

CREATE TABLE t_wf_mbillsumarycfgentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    faggregatefunction VARCHAR,
    fentrylocationname VARCHAR,
    ffieldkey VARCHAR,
    ffieldname VARCHAR,
    flocaleid VARCHAR,
    fpkid BIGINT,
    fseq INT,
    fshowcontent VARCHAR,
    fentrylocation VARCHAR,
    fentrylocationid VARCHAR,
    fisheadfield VARCHAR,
    ffieldtype VARCHAR,
    ffieldpercen VARCHAR,
    ffontcolor VARCHAR,
    ffontsize VARCHAR,
    ffieldid VARCHAR,
    fisdefaultshow VARCHAR,
    feditable VARCHAR,
    fcontent VARCHAR
);

CREATE TABLE t_wf_mbillsumarycfgentry_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fcontent VARCHAR,
    fcreatedate VARCHAR,
    fcreatetime VARCHAR,
    fentryid VARCHAR,
    fmodifydate VARCHAR,
    fmodifytime VARCHAR,
    ffieldname VARCHAR,
    fentrylocationname VARCHAR
);

CREATE TABLE t_wf_mbillsummarycfg (
    fid BIGINT NOT NULL PRIMARY KEY,
    faggregatefunction VARCHAR,
    fbilltype VARCHAR,
    fenable VARCHAR DEFAULT '1',
    ffieldkey VARCHAR,
    flocaleid VARCHAR,
    fmodifytime TIMESTAMP,
    fname VARCHAR,
    fnumber VARCHAR,
    fpkid BIGINT,
    fshowcontent VARCHAR,
    fsummarytpl VARCHAR,
    fstatus VARCHAR,
    fmasterid BIGINT,
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fcreatetime TIMESTAMP,
    fdefaultrows VARCHAR,
    fdefaultdatarows VARCHAR,
    ftplname VARCHAR,
    fscene VARCHAR
);

CREATE TABLE t_wf_mbillsummarycfg_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    faggregatefunction VARCHAR,
    fcontent VARCHAR,
    feditable VARCHAR,
    fentryid VARCHAR,
    fentrylocation VARCHAR,
    fentrylocationid VARCHAR,
    fentrylocationname VARCHAR,
    ffieldid VARCHAR,
    ffieldkey VARCHAR,
    ffieldname VARCHAR,
    ffieldpercen VARCHAR,
    ffieldtype VARCHAR,
    ffontcolor VARCHAR,
    ffontsize VARCHAR,
    fisdefaultshow VARCHAR,
    fisheadfield VARCHAR,
    fseq VARCHAR,
    fshowcontent VARCHAR
);

CREATE TABLE t_wf_message (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizdataid BIGINT,
    fcontent VARCHAR,
    fcontenturl VARCHAR,
    fcreatedate TIMESTAMP,
    fentitynumber VARCHAR,
    fmessageid BIGINT,
    fmobcontenturl VARCHAR,
    foperation VARCHAR,
    freceiverid BIGINT,
    fsender VARCHAR,
    fsendername VARCHAR,
    fsendtime TIMESTAMP,
    fsource VARCHAR,
    ftag VARCHAR,
    ftitle VARCHAR,
    ftoall VARCHAR,
    ftplscene VARCHAR,
    ftype BIGINT
);

CREATE TABLE t_wf_model (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbpmnxmlid BIGINT,
    fcategory VARCHAR,
    fcontent VARCHAR,
    fcurrentlanguage VARCHAR,
    fdeploymentid BIGINT,
    fdescription VARCHAR,
    fdiscard VARCHAR DEFAULT '0',
    fgenerated VARCHAR DEFAULT '0',
    flocaleid VARCHAR,
    fname VARCHAR,
    fnumber VARCHAR,
    fpkid BIGINT,
    fpublish VARCHAR,
    fbusinessid VARCHAR,
    fversion VARCHAR,
    fmodifydate TIMESTAMP,
    fpngid BIGINT,
    ftype VARCHAR,
    foperation VARCHAR,
    fcreatedate TIMESTAMP,
    fgraphid BIGINT,
    fentrabill VARCHAR,
    fparentprocid BIGINT,
    fmodifierid BIGINT,
    forgunitid BIGINT,
    fcreatorid BIGINT,
    fentrabillid VARCHAR,
    fapplicationid VARCHAR
);

CREATE TABLE t_wf_model_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR,
    fdescription VARCHAR
);

-- Channel messages that failed, kept for resending; toall reads back as the Boolean the resend takes.
CREATE TABLE t_wf_msg_failmessage (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmessageid BIGINT,
    fuserids VARCHAR,
    fpubaccnumber VARCHAR,
    ftplscene VARCHAR,
    fchannel VARCHAR,
    fserviceclass VARCHAR,
    fretry INT,
    fstate VARCHAR,
    freason VARCHAR,
    fcreatedate BIGINT,
    fmodifydate BIGINT,
    fconfig VARCHAR,
    ftemplate VARCHAR,
    ftoall BOOLEAN
);

CREATE TABLE t_wf_msg_failmessage_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    ftitle VARCHAR,
    fentityname VARCHAR,
    fsendername VARCHAR,
    fchannelname VARCHAR,
    fchannelcontent VARCHAR
);

CREATE TABLE t_wf_msgreceiver (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizdataid BIGINT,
    fcreatedate TIMESTAMP,
    fentitynumber VARCHAR,
    fmessageid BIGINT,
    foperation VARCHAR,
    freadstate VARCHAR,
    freceiverid BIGINT,
    fsender VARCHAR,
    fsendername VARCHAR,
    fsource VARCHAR,
    ftag VARCHAR,
    ftitle VARCHAR,
    ftoall VARCHAR,
    ftplscene VARCHAR,
    ftype BIGINT
);

CREATE TABLE t_wf_nodetemplategroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    fparent BIGINT,
    fisinitialization VARCHAR DEFAULT '0',
    fenable VARCHAR DEFAULT '1',
    fsequence INT
);

CREATE TABLE t_wf_nodetemplategroup_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR
);

CREATE TABLE t_wf_nodetemplate (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    fstenciltype VARCHAR,
    fgroupid BIGINT,
    fdevelopmenttype VARCHAR,
    fprocesstype VARCHAR,
    fenable VARCHAR DEFAULT '1',
    fisinitialization VARCHAR DEFAULT '0',
    fproperties VARCHAR,
    fappid VARCHAR,
    fcloudid VARCHAR,
    fentityid VARCHAR,
    fisextend VARCHAR DEFAULT '0',
    fissystemnode VARCHAR DEFAULT '0',
    fbizidentification VARCHAR,
    fversion VARCHAR,
    fstatus VARCHAR,
    fmasterid BIGINT,
    fcreator BIGINT,
    fcreatetime TIMESTAMP,
    fmodifier BIGINT,
    fmodifytime TIMESTAMP
);

CREATE TABLE t_wf_nodetemplate_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR
);

CREATE TABLE t_wf_nodetoolbox (
    fid BIGINT NOT NULL PRIMARY KEY
);

CREATE TABLE t_wf_nodetoolboxentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    fnodetemplate BIGINT
);

-- the built-in node templates in the system node group, and the default toolbox that offers them
INSERT INTO t_wf_nodetemplategroup (fid, fnumber, fisinitialization, fenable, fsequence) VALUES (1392695779386227712, 'nodeTemplate_SystemNode', '1', '1', 1);
INSERT INTO t_wf_nodetemplategroup_l (fpkid, fid, flocaleid, fname) VALUES ('ntg-1392695779386227712-zh_CN', 1392695779386227712, 'zh_CN', '系统节点');
INSERT INTO t_wf_nodetemplate (fid, fnumber, fstenciltype, fgroupid, fdevelopmenttype, fprocesstype, fenable, fisinitialization, fproperties) VALUES
    (100001, 'UserTask', 'UserTask', 1392695779386227712, 'A', 'AuditFlow', '1', '1', '{}'),
    (100002, 'AuditTask', 'AuditTask', 1392695779386227712, 'A', 'AuditFlow', '1', '1', '{}'),
    (100003, 'AutoTask', 'AutoTask', 1392695779386227712, 'A', 'AuditFlow', '1', '1', '{}'),
    (100004, 'NotifyTask', 'NotifyTask', 1392695779386227712, 'A', 'AuditFlow', '1', '1', '{}'),
    (100005, 'WaitTask', 'WaitTask', 1392695779386227712, 'A', 'AuditFlow', '1', '1', '{}'),
    (100006, 'BillTask', 'BillTask', 1392695779386227712, 'A', 'AuditFlow', '1', '1', '{}'),
    (100007, 'CallActivity', 'CallActivity', 1392695779386227712, 'A', 'AuditFlow', '1', '1', '{}'),
    (100008, 'YunzhijiaTask', 'YunzhijiaTask', 1392695779386227712, 'A', 'AuditFlow', '1', '1', '{}'),
    (100009, 'InclusiveGateway', 'InclusiveGateway', 1392695779386227712, 'A', 'AuditFlow', '1', '1', '{}'),
    (100010, 'EndNoneEvent', 'EndNoneEvent', 1392695779386227712, 'A', 'AuditFlow', '1', '1', '{}');
INSERT INTO t_wf_nodetemplate_l (fpkid, fid, flocaleid, fname) VALUES
    ('nodetemplate-100001-zh_CN', 100001, 'zh_CN', '用户任务'),
    ('nodetemplate-100002-zh_CN', 100002, 'zh_CN', '审批节点'),
    ('nodetemplate-100003-zh_CN', 100003, 'zh_CN', '自动节点'),
    ('nodetemplate-100004-zh_CN', 100004, 'zh_CN', '通知节点'),
    ('nodetemplate-100005-zh_CN', 100005, 'zh_CN', '等待节点'),
    ('nodetemplate-100006-zh_CN', 100006, 'zh_CN', '单据节点'),
    ('nodetemplate-100007-zh_CN', 100007, 'zh_CN', '子流程'),
    ('nodetemplate-100008-zh_CN', 100008, 'zh_CN', '会审节点'),
    ('nodetemplate-100009-zh_CN', 100009, 'zh_CN', '包容网关'),
    ('nodetemplate-100010-zh_CN', 100010, 'zh_CN', '结束');
INSERT INTO t_wf_nodetoolbox (fid) VALUES (1);
INSERT INTO t_wf_nodetoolboxentry (fentryid, fid, fseq, fnodetemplate) VALUES
    (200001, 1, 1, 100001),
    (200002, 1, 2, 100002),
    (200003, 1, 3, 100003),
    (200004, 1, 4, 100004),
    (200005, 1, 5, 100005),
    (200006, 1, 6, 100006),
    (200007, 1, 7, 100007),
    (200008, 1, 8, 100008),
    (200009, 1, 9, 100009),
    (200010, 1, 10, 100010);

CREATE TABLE t_wf_operationlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    factivityid VARCHAR,
    fassigneeid VARCHAR,
    fbillno VARCHAR,
    fbizidentifykey VARCHAR,
    fbusinesskey VARCHAR,
    fcommentid BIGINT,
    fcreatedate TIMESTAMP,
    fdecisiontype VARCHAR,
    fispublic CHAR(1),
    fmodifydate TIMESTAMP,
    fownerid BIGINT,
    fprocdefid BIGINT,
    fprocinstid BIGINT,
    fresultnumber VARCHAR,
    fstep INT,
    ftaskid BIGINT,
    fterminalway VARCHAR,
    ftype VARCHAR
);

CREATE TABLE t_wf_operationlog_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    factivityname VARCHAR,
    fassignee VARCHAR,
    fnopinion VARCHAR,
    fnote VARCHAR,
    fopinion VARCHAR,
    fowner VARCHAR,
    fresultname VARCHAR
);

CREATE TABLE t_wf_participant (
    fid BIGINT NOT NULL PRIMARY KEY,
    fassignee VARCHAR,
    fbillno VARCHAR,
    fbusinesskey VARCHAR,
    fcompositetaskid BIGINT DEFAULT 0,
    fcreatedate TIMESTAMP,
    fdelegateid BIGINT DEFAULT 0,
    fendtime TIMESTAMP,
    fispublic VARCHAR DEFAULT '0',
    fownerid BIGINT,
    fprocinstid BIGINT,
    fstarterid BIGINT,
    ftaskid BIGINT,
    ftimestamp VARCHAR,
    ftype VARCHAR,
    fuserid BIGINT,
    fusername VARCHAR,
    fusernameformatter VARCHAR,
    ftrustname VARCHAR,
    ftrustnameformat VARCHAR,
    fisdisplay VARCHAR DEFAULT '0'
);

CREATE TABLE t_wf_participant_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fusername VARCHAR,
    fusernameformatter VARCHAR,
    ftrustname VARCHAR,
    ftrustnameformat VARCHAR,
    fcurrentsubject VARCHAR
);

CREATE TABLE t_wf_participantmodel (
    fid BIGINT NOT NULL PRIMARY KEY,
    factivityname VARCHAR,
    flocaleid VARCHAR,
    fmodelid BIGINT,
    fprocdefid BIGINT,
    fschemeid BIGINT,
    ftaskactivityid VARCHAR
);

CREATE TABLE t_wf_participantmodel_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    factivityname VARCHAR,
    fmodelid VARCHAR,
    fprocdefid VARCHAR,
    ftaskactivityid VARCHAR
);

CREATE TABLE t_wf_participantmodelconfig (
    fid BIGINT NOT NULL PRIMARY KEY,
    fformid VARCHAR,
    fname VARCHAR,
    fnumber VARCHAR,
    fparser VARCHAR
);

CREATE TABLE t_wf_proccate (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fdescription VARCHAR,
    fparentid BIGINT,
    fisleaf VARCHAR DEFAULT '1',
    fapplicationid VARCHAR
);

CREATE TABLE t_wf_proctemplate (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fidentification VARCHAR,
    fentity VARCHAR,
    fdescription VARCHAR,
    flevel VARCHAR,
    fparent BIGINT,
    fresourceid BIGINT,
    fcategory BIGINT,
    forg BIGINT,
    fpublish VARCHAR DEFAULT '0',
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fcreatedate TIMESTAMP,
    fmodifydate TIMESTAMP
);

CREATE TABLE t_wf_proctemplate_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR,
    fdescription VARCHAR
);

CREATE TABLE t_wf_procdef (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatedate TIMESTAMP,
    fenable VARCHAR,
    fentity VARCHAR,
    fentitynumber VARCHAR,
    fentrabill VARCHAR,
    fentrabillid VARCHAR,
    fkey VARCHAR,
    fnumber VARCHAR,
    foperation VARCHAR,
    forgunitid BIGINT,
    fprocdefid BIGINT,
    fresourceid VARCHAR,
    fstatus VARCHAR,
    ftype VARCHAR,
    fversion VARCHAR
);

CREATE TABLE t_wf_procdef_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL
);

-- the free flow template (key freeflowtpl), the definition a free flow starts when it names none: a start, its
-- resource and its start signal; the free flow builds its nodes between the start and the end. It is no process of a
-- bill: not enabled (the lists of enabled processes read each one's bill), started by its id, as a disabled one may be.
-- Its start is named as the designer names one (StartSignalEvent<n>), which a whole-process withdraw reads, and has
-- bounds, as a designer's shape has: the free flow's nodes are placed below it, and an add sign after places its node by them
INSERT INTO t_wf_gebytearray (fid, fcontent) VALUES (886006942529487873, '{"resourceId":"freeflowtpl","stencil":{"id":"BPMNDiagram"},"properties":{"process_id":"freeflowtpl","name":"Free flow"},"childShapes":[{"resourceId":"StartSignalEvent1","stencil":{"id":"StartSignalEvent"},"properties":{"name":"Start"},"outgoing":[{"resourceId":"flow1"}],"bounds":{"upperLeft":{"x":100,"y":100},"lowerRight":{"x":200,"y":160}}},{"resourceId":"flow1","stencil":{"id":"SequenceFlow"},"properties":{},"target":{"resourceId":"end"}},{"resourceId":"end","stencil":{"id":"EndNoneEvent"},"properties":{"name":"End"}}]}');
INSERT INTO t_wf_procdef (fid, fkey, ftype, fversion, fenable, fresourceid) VALUES (886006942529487872, 'freeflowtpl', 'AuditFlow', '0001', 'disable', '886006942529487873');
INSERT INTO t_wf_eventsubscription (fid, feventtype, feventname, fprocessdefinitionid, factivityid, fversion) VALUES (886006942529487874, 'signal', 'freeflowtpl', 886006942529487872, 'StartSignalEvent1', '0001');

CREATE TABLE t_wf_procdefinfo (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR,
    fevent VARCHAR,
    flocaleid VARCHAR,
    fname VARCHAR,
    foperation VARCHAR,
    fprocdefid BIGINT,
    fstatus VARCHAR
);

CREATE TABLE t_wf_processconfig (
    fid BIGINT NOT NULL PRIMARY KEY,
    fallowstart VARCHAR DEFAULT '0',
    fbatchnumber VARCHAR,
    fbatchnumname VARCHAR,
    fcondruleid BIGINT,
    fcreatedate TIMESTAMP,
    fenable VARCHAR,
    fentitynumber VARCHAR,
    fentrabillid VARCHAR,
    feventnumber VARCHAR,
    fisallownextperson VARCHAR DEFAULT '0',
    fkey VARCHAR,
    fmodifydate TIMESTAMP,
    foperation VARCHAR,
    forgunitid BIGINT,
    fprocdefid BIGINT,
    fprocesstype VARCHAR,
    fstartcondition VARCHAR,
    fstarttype VARCHAR,
    ftype VARCHAR,
    fversion VARCHAR
);

CREATE TABLE t_wf_processinfo (
    fid BIGINT NOT NULL PRIMARY KEY,
    fprocdefid BIGINT
);

CREATE TABLE t_wf_processinfodetail (
    fid BIGINT NOT NULL PRIMARY KEY,
    factivityid VARCHAR,
    factivitytype VARCHAR,
    fentryid BIGINT
);

CREATE TABLE t_wf_repairtask (
    fid BIGINT NOT NULL PRIMARY KEY,
    fparams VARCHAR
);

CREATE TABLE t_wf_role (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatedate TIMESTAMP,
    fcreater VARCHAR,
    fdescription VARCHAR,
    fmanager VARCHAR,
    fmodifier VARCHAR,
    fmodifydate TIMESTAMP,
    fname VARCHAR,
    fnumber VARCHAR,
    forgunit BIGINT,
    froledimension VARCHAR,
    fusecount INT
);

CREATE TABLE t_wf_roleentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    falternatetype VARCHAR,
    falternateuserid BIGINT,
    ffunctiontype VARCHAR,
    forgid BIGINT,
    fuserid BIGINT,
    fuserpositionid BIGINT
);

CREATE TABLE t_wf_rtrelation (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatedate TIMESTAMP,
    fdelegateid BIGINT,
    fendtime TIMESTAMP,
    fisadminforward VARCHAR DEFAULT '0',
    fownerid BIGINT,
    fprocinstid BIGINT,
    fruleid BIGINT,
    ftaskid BIGINT,
    ftype VARCHAR,
    fcurrentsubject VARCHAR
);

CREATE TABLE t_wf_rtrelation_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fcurrentsubject VARCHAR
);

CREATE TABLE t_wf_ruletaskrelation (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcurrentsubject VARCHAR,
    fmarkid BIGINT,
    fpriority INT,
    fprocessinstanceid BIGINT,
    fruleid BIGINT,
    fruletype VARCHAR,
    ftaskid BIGINT,
    fuserid BIGINT
);

CREATE TABLE t_wf_suspendedjob (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbiztraceno VARCHAR,
    fbusinesskey VARCHAR,
    fcreatedate TIMESTAMP,
    felementid VARCHAR,
    fentitynumber VARCHAR,
    ferrorcode VARCHAR,
    ferrortype VARCHAR,
    fexceptionmsg VARCHAR,
    fexceptionstackmsg VARCHAR,
    fexecutionid BIGINT,
    fhandlercfg VARCHAR,
    fhandlertype VARCHAR,
    foperation VARCHAR,
    fprocdefid BIGINT,
    fprocessinstanceid BIGINT,
    fprocinstid BIGINT,
    froottraceno VARCHAR,
    fsolution VARCHAR,
    ftype VARCHAR
);

CREATE TABLE t_wf_task (
    fid BIGINT NOT NULL PRIMARY KEY,
    factivityid VARCHAR,
    fassignee VARCHAR,
    fassigneeid BIGINT,
    fbatchop VARCHAR,
    fbilltype VARCHAR,
    fbizidentifykey VARCHAR,
    fbusinesskey VARCHAR,
    fcategory VARCHAR,
    fcontentid BIGINT,
    fcontrol VARCHAR,
    fcreatedate TIMESTAMP,
    fcreatorid BIGINT,
    fdecisiontype VARCHAR,
    fendtime TIMESTAMP,
    fendtype VARCHAR DEFAULT ' ',
    fentitynumber VARCHAR,
    fexecutionid BIGINT,
    fextendformat VARCHAR,
    fformkey VARCHAR,
    fgroupid VARCHAR,
    fhandlestate VARCHAR,
    fisdisplay VARCHAR DEFAULT '0',
    fispublic VARCHAR DEFAULT '0',
    fmodifierid BIGINT,
    fownerid BIGINT,
    fparentid BIGINT,
    fparenttaskid BIGINT DEFAULT 0,
    fprocinstid BIGINT,
    fresultnumber VARCHAR,
    frichtextmessage VARCHAR,
    fsenderid VARCHAR,
    fstarterid BIGINT,
    fstartuserid BIGINT,
    fstep INT,
    fsubprocessinstanceid BIGINT,
    ftaskdefid VARCHAR,
    ftaskdefkey VARCHAR,
    ftaskid BIGINT,
    fterminalway VARCHAR,
    ftime TIMESTAMP,
    ftype VARCHAR,
    furlid VARCHAR,
    fuserid BIGINT,
    fyzjgroupid VARCHAR,
    fprocdefid BIGINT,
    fdescription VARCHAR,
    fpriority INT,
    fduedate TIMESTAMP,
    fclaimtime TIMESTAMP,
    fexecutiontype VARCHAR DEFAULT ' ',
    fprocessingpage VARCHAR,
    fprocessingmobilepage VARCHAR,
    fdelegationstate VARCHAR,
    fmobileformkey VARCHAR,
    fmodifydate TIMESTAMP,
    fsource VARCHAR,
    fvalidateoperation VARCHAR,
    fgroupnumber BIGINT,
    fbillno VARCHAR,
    fbiztraceno VARCHAR,
    forgunitid BIGINT,
    forgviewid VARCHAR,
    fprocesstype VARCHAR,
    fbizformat VARCHAR,
    fsuspensionstate VARCHAR,
    fisactive VARCHAR DEFAULT '1',
    fname VARCHAR,
    fsubactivityname VARCHAR
);

CREATE TABLE t_wf_task_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fparticipantname VARCHAR,
    fname VARCHAR,
    fowner VARCHAR,
    fstartname VARCHAR,
    fsendername VARCHAR,
    fentityname VARCHAR,
    fsubject VARCHAR,
    fsubactivityname VARCHAR,
    fsendernameformat VARCHAR,
    fstartnameformat VARCHAR
);

CREATE TABLE t_wf_taskattributerule (
    fid BIGINT NOT NULL PRIMARY KEY,
    factivitstate VARCHAR,
    fconditionalruleid BIGINT,
    fcreatedate TIMESTAMP,
    fexpression VARCHAR,
    fmodifydate TIMESTAMP,
    fname VARCHAR,
    fnumber VARCHAR,
    ftype VARCHAR,
    fuserid BIGINT
);

CREATE TABLE t_wf_tasknavigation (
    fid BIGINT NOT NULL PRIMARY KEY,
    factivitstate VARCHAR,
    fnumber VARCHAR,
    fparentid BIGINT,
    ftaskcenterruleid BIGINT,
    fuserid BIGINT
);

CREATE TABLE t_wf_tasknavigation_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR
);

CREATE TABLE t_wf_taskhandlelog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillno VARCHAR,
    fbusinesskey VARCHAR,
    fcreatedate TIMESTAMP,
    fdelegateid BIGINT,
    fendtime TIMESTAMP,
    fisadminforward VARCHAR DEFAULT '0',
    fownerid BIGINT,
    fprocdefid BIGINT,
    fprocinstid BIGINT,
    fruleid BIGINT,
    ftaskid BIGINT,
    ftype VARCHAR,
    fassignee VARCHAR,
    fassigneeformat VARCHAR,
    fcurrentsubject VARCHAR
);

CREATE TABLE t_wf_taskhandlelog_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fcurrentsubject VARCHAR
);

CREATE TABLE t_wf_taskmark (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR,
    fnumber VARCHAR,
    fvalue VARCHAR
);

CREATE TABLE t_wf_taskmark_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR
);

CREATE TABLE t_wf_taskoperationmeta (
    fid BIGINT NOT NULL PRIMARY KEY,
    foperateparams VARCHAR,
    foperationkey VARCHAR
);

CREATE TABLE t_wf_tohandlegroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR,
    frule VARCHAR
);

CREATE TABLE t_wf_tohandlegroup_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(10) NOT NULL,
    fname VARCHAR
);

CREATE TABLE t_wf_timerjob (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbusinesskey VARCHAR,
    fhandlercfg VARCHAR,
    fhandlertype VARCHAR
);

CREATE TABLE t_wf_trdprocrelation (
    fid BIGINT NOT NULL PRIMARY KEY,
    fprocinstid BIGINT,
    factinstid BIGINT,
    fcommentid BIGINT,
    frelationvalue VARCHAR,
    frelationtype VARCHAR
);

CREATE TABLE t_wf_yzjtodo (
    fid BIGINT NOT NULL PRIMARY KEY,
    fprocinstid BIGINT
);

-- Columns read by the engine's bill relation lookups.
ALTER TABLE t_bpm_billrelationtype ADD COLUMN IF NOT EXISTS fparseclass VARCHAR;
ALTER TABLE t_bpm_billrelationtype ADD COLUMN IF NOT EXISTS fenable VARCHAR DEFAULT '1';
ALTER TABLE t_bpm_relationmodel ADD COLUMN IF NOT EXISTS fparamjson VARCHAR;
ALTER TABLE t_bpm_relationmodel ADD COLUMN IF NOT EXISTS fsrcbill VARCHAR;
ALTER TABLE t_bpm_relationmodel ADD COLUMN IF NOT EXISTS ftargetbill VARCHAR;
ALTER TABLE t_bpm_relationmodel ADD COLUMN IF NOT EXISTS fenable VARCHAR DEFAULT '1';

-- Columns a failed job copies from the timer or dead-letter job it replaces.
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fjobid BIGINT;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fjobtype VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fbusinesskey VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fexecutionid BIGINT;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fprocessinstanceid BIGINT;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fprocdefid BIGINT;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS felementid VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS foperation VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fentitynumber VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS ftype VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fhandlertype VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fhandlercfg VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS froottraceno VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fexceptionmsg VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fcreatedate TIMESTAMP;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fbiztraceno VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fsolution VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS ferrorcode VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS ferrortype VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fexceptionstackmsg VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fname VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fentrabillname VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS fsubject VARCHAR;
ALTER TABLE t_wf_failedjob ADD COLUMN IF NOT EXISTS felementname VARCHAR;

CREATE TABLE t_wf_modeldatachangelog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fprocdefid BIGINT
);

-- Columns of the process definitions the engine stores and the management center filters on.
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fapplicationid VARCHAR;
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fbusinessid VARCHAR;
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fcategory VARCHAR;
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fcategoryid BIGINT;
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fcreatorid BIGINT;
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fdeploymentid BIGINT;
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fengineversion VARCHAR;
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fgraphicaldefined CHAR(1);
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fgraphname VARCHAR;
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fmodelid BIGINT;
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fmodifierid BIGINT;
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fmodifydate TIMESTAMP;
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS forgviewid BIGINT;
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fparentprocid BIGINT;
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS ftemplate VARCHAR DEFAULT ' ';
ALTER TABLE t_wf_procdef ADD COLUMN IF NOT EXISTS fversionstate VARCHAR;
ALTER TABLE t_wf_procdef_l ADD COLUMN IF NOT EXISTS fname VARCHAR;
ALTER TABLE t_wf_procdef_l ADD COLUMN IF NOT EXISTS fdescription VARCHAR;
ALTER TABLE t_wf_procdef_l ADD COLUMN IF NOT EXISTS fentrabillname VARCHAR;
ALTER TABLE t_wf_procdef_l ADD COLUMN IF NOT EXISTS fpublishname VARCHAR;
ALTER TABLE t_wf_procdef_l ADD COLUMN IF NOT EXISTS fversiondesc VARCHAR;
ALTER TABLE t_wf_procdef_l ADD COLUMN IF NOT EXISTS fcategoryname VARCHAR;

-- Dates of the timer, suspended and dead-letter jobs (a job moved between them keeps its dates).
ALTER TABLE t_wf_timerjob ADD COLUMN IF NOT EXISTS fduedate TIMESTAMP;
ALTER TABLE t_wf_timerjob ADD COLUMN IF NOT EXISTS flockexpirationtime TIMESTAMP;
ALTER TABLE t_wf_timerjob ADD COLUMN IF NOT EXISTS fcreatedate TIMESTAMP;
ALTER TABLE t_wf_timerjob ADD COLUMN IF NOT EXISTS fmodifydate TIMESTAMP;
ALTER TABLE t_wf_timerjob ADD COLUMN IF NOT EXISTS fendtime TIMESTAMP;
ALTER TABLE t_wf_suspendedjob ADD COLUMN IF NOT EXISTS fduedate TIMESTAMP;
ALTER TABLE t_wf_suspendedjob ADD COLUMN IF NOT EXISTS flockexpirationtime TIMESTAMP;
ALTER TABLE t_wf_suspendedjob ADD COLUMN IF NOT EXISTS fcreatedate TIMESTAMP;
ALTER TABLE t_wf_suspendedjob ADD COLUMN IF NOT EXISTS fmodifydate TIMESTAMP;
ALTER TABLE t_wf_suspendedjob ADD COLUMN IF NOT EXISTS fendtime TIMESTAMP;
ALTER TABLE t_wf_deadletterjob ADD COLUMN IF NOT EXISTS fduedate TIMESTAMP;
ALTER TABLE t_wf_deadletterjob ADD COLUMN IF NOT EXISTS flockexpirationtime TIMESTAMP;
ALTER TABLE t_wf_deadletterjob ADD COLUMN IF NOT EXISTS fmodifydate TIMESTAMP;
ALTER TABLE t_wf_deadletterjob ADD COLUMN IF NOT EXISTS fendtime TIMESTAMP;
ALTER TABLE t_wf_hicomment ADD COLUMN IF NOT EXISTS fbacktoback VARCHAR DEFAULT '0';
-- the tasks in transit of the work transfer page: each running task with each of its participants
CREATE VIEW t_wf_taskintransits AS SELECT t.fid, t.fid ftaskid, p.fuserid, p.fdelegateid, p.ftype, t.fhandlestate,
    t.fbillno, t.fbusinesskey, t.fentitynumber, t.fprocinstid, t.ftaskdefid, t.fcreatedate
    FROM t_wf_task t INNER JOIN t_wf_participant p ON p.ftaskid = t.fid;
ALTER TABLE t_wf_expressionext ADD COLUMN IF NOT EXISTS fentitynumber VARCHAR;
ALTER TABLE t_wf_expressionext ADD COLUMN IF NOT EXISTS ftype VARCHAR;
ALTER TABLE t_wf_hitaskinst ADD COLUMN IF NOT EXISTS fduration BIGINT;
ALTER TABLE t_wf_hitaskinst ADD COLUMN IF NOT EXISTS frealduration BIGINT;
-- the participant processes of the work transfer page: each deployed definition with the person values of its
-- nodes' participant rows (kept in its model)
CREATE VIEW t_wf_participativeprocdef AS SELECT d.fid, d.fkey, d.ftype fproctype, d.fversion, d.fentrabill, d.fcreatedate,
    LISTAGG(REGEXP_SUBSTR(REGEXP_SUBSTR(b.fcontent, '\{[^{}]*"type":"person"[^{}]*\}', 1, n.x), '"value":"([^"]*)"', 1, 1, '', 1), ',') fvalue
    FROM t_wf_procdef d INNER JOIN t_wf_gebytearray b ON b.fid = d.fresourceid
    INNER JOIN SYSTEM_RANGE(1, 100) n ON REGEXP_SUBSTR(b.fcontent, '\{[^{}]*"type":"person"[^{}]*\}', 1, n.x) IS NOT NULL
    GROUP BY d.fid, d.fkey, d.ftype, d.fversion, d.fentrabill, d.fcreatedate;
-- the participant roles of the work transfer page: each workflow role with each user of its members (roleentry.user)
CREATE VIEW t_wf_participativerole AS SELECT DISTINCT r.fid, r.fnumber, r.fname, e.fuserid fuser
    FROM t_wf_role r INNER JOIN t_wf_roleentry e ON e.fid = r.fid;
