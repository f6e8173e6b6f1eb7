// Stand-in of the uni-app runtime's parent container type; TestComponent only passes it on.
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
