/*
 * Each constant links a server message id to a string resource. Its constructor hands the constant
 * to Systemmessage.Index, so every constant is indexed as the enum class initializes, in the order
 * the constants are listed.
 */
package com.dalderia.types;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.general.Systemmessage;

/**
 * The server's message ids. The digits after SM_0x are the lookup key (see Systemmessage.Index);
 * getId() is the string resource that AppActivity.getMessage shows for the message.
 */
public enum SystemmessageId {
    /**
     * Each constructor runs once, when the enum class is first used, in the order listed here.
     */
    SM_0x1000(R.string.sm_0x1000),
    SM_0x1007(R.string.sm_0x1007),
    SM_0x1023(R.string.sm_0x1023),
    SM_0x1042(R.string.sm_0x1042),
    SM_0x1045(R.string.sm_0x1045),
    SM_0x1048(R.string.sm_0x1048),
    SM_0x1060(R.string.sm_0x1060),
    SM_0x1102(R.string.sm_0x1102),
    SM_0x1104(R.string.sm_0x1104),
    SM_0x1108(R.string.sm_0x1108),
    SM_0x1114(R.string.sm_0x1114),
    SM_0x1218(R.string.sm_0x1218),
    SM_0x1219(R.string.sm_0x1219),
    SM_0x1220(R.string.sm_0x1220),
    SM_0x1221(R.string.sm_0x1221),
    SM_0x1243(R.string.sm_0x1243),
    SM_0x1251(R.string.sm_0x1251),
    SM_0x1253(R.string.sm_0x1253),
    SM_0x1260(R.string.sm_0x1260),
    SM_0x1403(R.string.sm_0x1403),
    SM_0x1404(R.string.sm_0x1404),
    SM_0x1405(R.string.sm_0x1405),
    SM_0x1406(R.string.sm_0x1406),
    SM_0x12006(R.string.sm_0x12006),
    SM_0x12027(R.string.sm_0x12027),
    SM_0x12028(R.string.sm_0x12028),
    SM_0x12035(R.string.sm_0x12035),
    SM_0x12039(R.string.sm_0x12039),
    SM_0x12055(R.string.sm_0x12055),
    SM_0x12059(R.string.sm_0x12059),
    SM_0x12060(R.string.sm_0x12060),
    SM_0x20001(R.string.sm_0x20001);

    /**
     * Holds an R.string id, never the message number itself.
     */
    private final Integer _id;

    SystemmessageId(Integer id) {
        _id = id;
        // Runs while the enum is still being built, so any constant declared below this one does
        // not exist yet when it is passed.
        Systemmessage.Index(this);
    }

    /**
     * Returns the resource id for getString, not the hex number in the constant's name.
     */
    public Integer getId() {
        return _id;
    }
}
