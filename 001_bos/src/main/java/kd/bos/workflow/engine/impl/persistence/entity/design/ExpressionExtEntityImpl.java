/*
 * Wraps an expression-extension row whose type name comes from EntityNumberConstant.EXPRESSIONEXT,
 * and reads only its preinstalled flag.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ExpressionExtEntityImpl extends AbstractEntity implements ExpressionExtEntity {

    private static final long serialVersionUID = 1L;

    public ExpressionExtEntityImpl() {
    }

    public ExpressionExtEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * True for the rows shipped with the product, which may not be deleted.
     */
    @Override
    @SimplePropertyAttribute(name = "ispreinsdata")
    public boolean getIsPreinsData() {
        // Read with getBoolean from the same property the attribute names.
        return dynamicObject.getBoolean("ispreinsdata");
    }

    @Override
    public String getDynObjTypeName() {
        // Type name comes from the shared constant rather than a literal.
        return EntityNumberConstant.EXPRESSIONEXT;
    }
}
