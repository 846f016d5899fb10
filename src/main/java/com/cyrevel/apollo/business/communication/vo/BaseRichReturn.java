package com.cyrevel.apollo.business.communication.vo;

/**
 * Base class of the rich values that the tag hosts carry as message bodies, such as PlayList.
 */
public class BaseRichReturn {
}
