package com.motorola.ptt.ptx.app;

/**
 * A card for a talk group: it carries a talk group number ("#n") and no private PTT number.
 */
public class VTalkGroup extends VContacts {
}
