/*
 * Copies the name, number and avatar from a user record once, in the constructor, and afterwards
 * only returns them, so later changes to the record are not seen.
 */
package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * A user read from its bos_user record (name, number and picturefield). Without a record it has no name
 * and no avatar.
 */
public class UserInfo implements User {

    private ILocaleString name;
    private String imgUrl;
    private String number;

    public UserInfo(DynamicObject user) {
        // A null record leaves every field null, including the number.
        if (user != null) {
            name = user.getLocaleString("name");
            number = user.getString("number");
            String picture = user.getString("picturefield");
            // A blank picture gives no image address rather than a path built from an empty value.
            // Otherwise WfUtils turns the stored picture into an absolute avatar path.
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
    public String getNumber() {
        return number;
    }

    @Override
    public String getImgUrl() {
        return imgUrl;
    }
}
