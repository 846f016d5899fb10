/*
 * Server-side marker over TagHost with no added operations; SimpleTagServer implements it.
 */
package com.cyrevel.apollo.business.communication;

public interface TagServerHost extends TagHost {
}
