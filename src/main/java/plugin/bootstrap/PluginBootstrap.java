/*
 * On class initialization, pairs e0_2.a()'s key with a c_2 built from 17 and C0_2(5), via
 * services.a.a.
 */
package plugin.bootstrap;

import A2.c_2;

import C.C0_2;

import I.v0_2;
import I.x0;

import l2.e0_2;

public abstract class PluginBootstrap {

  public static volatile x0 state;

  static {
    v0_2 services = v0_2.c;
    M.a_2 key = e0_2.a();
    C0_2 factory = new C0_2(5);

    services.a.a(key, new c_2(17, factory));
  }
}
