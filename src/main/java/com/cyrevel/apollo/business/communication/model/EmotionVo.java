/*
 * Empty class with no fields or methods, so it carries no data.
 */
package com.cyrevel.apollo.business.communication.model;

public class EmotionVo {
}
