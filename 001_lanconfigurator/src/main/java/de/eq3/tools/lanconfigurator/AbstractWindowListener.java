package de.eq3.tools.lanconfigurator;

import java.awt.event.WindowAdapter;

/**
 * A window listener whose methods do nothing until overridden.
 */
public abstract class AbstractWindowListener extends WindowAdapter {
}
