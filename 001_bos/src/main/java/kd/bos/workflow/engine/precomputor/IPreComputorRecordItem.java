package kd.bos.workflow.engine.precomputor;

import kd.bos.dataentity.entity.ILocaleString;

public interface IPreComputorRecordItem {

    ILocaleString getErrMsg();
}
