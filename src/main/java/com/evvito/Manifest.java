/*
 * Holds one nested permission-name string constant, read as Manifest.permission.spinning.
 */
package com.evvito;

/**
* 个推第三方推送需要添加的东西
*/
public final class Manifest
{
  public static final class permission
  {
    public static final String spinning = "getui.permission.GetuiService.com.trio.spinning";
  }
}
