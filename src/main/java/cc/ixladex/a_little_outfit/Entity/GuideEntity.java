/*
 * Holds one flag that GuideAc sets true when its start button is pressed.
 */
package cc.ixladex.a_little_outfit.Entity;

public class GuideEntity {
    public boolean isStartMain;        //是否启动主界面
}
