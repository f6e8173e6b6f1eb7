// Stand-in of the uni-app runtime's component data type; TestComponent only passes it on.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
