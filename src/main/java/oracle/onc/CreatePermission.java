/*
 * A named BasicPermission; the actions string given to the second constructor is ignored by
 * BasicPermission.
 */
package oracle.onc;

import java.security.BasicPermission;

public final class CreatePermission extends BasicPermission {

  public CreatePermission(String name) {
    super(name);
  }

  public CreatePermission(String name, String actions) {
    super(name, actions);
  }

}
