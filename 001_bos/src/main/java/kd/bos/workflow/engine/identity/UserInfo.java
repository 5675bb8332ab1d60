package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * A user read from its bos_user record (name and picturefield). Without a record it has no name
 * and no avatar.
 */
public class UserInfo implements User {

    private ILocaleString name;
    private String imgUrl;

    public UserInfo(DynamicObject user) {
        if (user != null) {
            name = user.getLocaleString("name");
            String picture = user.getString("picturefield");
            if (!StringUtils.isBlank(picture)) {
                imgUrl = WfUtils.getAbsAvatarPath(picture);
            }
        }
    }

    @Override
    public ILocaleString getName() {
        return name;
    }

    @Override
    public String getImgUrl() {
        return imgUrl;
    }
}
