package com.mivenex.ViewCreator;

/**
 * Plain image placed by design coordinates ("absimg"). It is the status image of CreatorAbsImgSt:
 * the image comes from status.default.normal, or from status.<value>.normal for the record's
 * "field", and the visibile.* rules show or hide it. It has no action.
 */
public class CreatorAbsImg extends CreatorAbsImgSt {

    /**
     * No behaviour of its own; everything is CreatorAbsImgSt's.
     */
    public CreatorAbsImg()
    {
    }
}
