/*
 * Stand-in for the maker's tfcomp library (tfcomp.utils.TfcompListModel), which no registry serves.
 */
package tfcomp.utils;

import javax.swing.DefaultListModel;

/**
 * The list model that Handler.createList gives its lists.
 */
public class TfcompListModel extends DefaultListModel<Object> {
}
