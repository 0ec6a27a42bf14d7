/*
 * Class.forName runs PluginBootstrap's static initialisation, after which looking up l2.e0_2.a()
 * must give an A2.c_2 whose a is 17 and whose b.a is 5.
 */
package plugin.bootstrap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PluginBootstrapTest {

  @Test
  public void initializationRegistersTheHolderUnderItsKey() throws Exception {
    Class.forName("plugin.bootstrap.PluginBootstrap");

    A2.c_2 holder = (A2.c_2) I.v0_2.c.a.get(l2.e0_2.a());
    assertEquals(17, holder.a);
    assertEquals(5, holder.b.a);
  }
}
