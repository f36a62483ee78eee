// Stand-in for a view-library class that is only passed through the di wiring.
package com.yandex.div.core.view2.divs;

public class a_2 {
}
