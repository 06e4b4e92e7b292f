/*
 * Shows a table model inside a panel with a title and a filter field, keeping the row sorter,
 * selection and first-column rendering in step with whatever model is set. setTableModel has to
 * run before the filter field is used, because the key listener works on the sorter it creates.
 * AsyncTableLoader calls it first with a placeholder and again with the loaded model. Typing
 * filters rows by a case-insensitive regular expression, date columns are shown formatted, and a
 * context menu can ask a listener before it opens for the selected object.
 */
package com.evbetro.intellij.ui;

import com.evbetro.intellij.ui.tablemodels.PlasticAbstractTableModel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.regex.PatternSyntaxException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Every filter, selection and menu helper here acts on the one JTable built in the setup method.
 */
public class FilteredTable extends JPanel {
    /***********************************************************************************************
     * Constructors
     **********************************************************************************************/
    public FilteredTable() {
        // The setup method must run before anything touches the fields; the whole form lives in
        // centerPanel, which fills this BorderLayout panel.
        super(new BorderLayout());
        $$$setupUI$$$();

        centerPanel.setSize(100, 200);
        add(centerPanel);
    }

    /***********************************************************************************************
     * Public Methods
     **********************************************************************************************/
    public void setTableModel(TableModel model) {
        // A fresh sorter is made per model because a sorter is bound to the model it was built
        // with; any earlier filter is dropped with the old sorter, even if the filter field still
        // holds text.
        sorter = new TableRowSorter<TableModel>(model);
        table.setModel(model);
        table.setRowSorter(sorter);
        table.setShowHorizontalLines(false);
        table.setShowVerticalLines(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Puts the first view row in the selection so a newly set model starts with a row chosen.
        table.getSelectionModel().setSelectionInterval(0, 0);

        // Column 0 gets a label renderer showing the model's icon before the text, so the model
        // must be a PlasticAbstractTableModel or the cast throws ClassCastException as soon as the
        // renderer is built.
        table.getColumn(table.getColumnName(0)).setCellRenderer(new TableCellRenderer() {
            // The icon is read once here, so an icon the model changes later is not seen until
            // another model is set.
            private Icon icon = ((PlasticAbstractTableModel)table.getModel()).getIcon();

            @Override
            public Component getTableCellRendererComponent(
                    JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                // The label copies the table's colours, switching to the selection colours when
                // selected; it must be opaque or its background would not be painted.
                JLabel label = new JLabel(value.toString());
                label.setIcon(icon);
                label.setOpaque(true);
                label.setBackground(table.getBackground());
                label.setForeground(table.getForeground());

                if (isSelected) {
                    label.setBackground(table.getSelectionBackground());
                    label.setForeground(table.getSelectionForeground());
                }

                return label;
            }
        });
        
        // One shared renderer for every Date column; a Date column at index 0 loses the icon
        // renderer set just above.
        TableCellRenderer renderer = new DateTableRenderer();
        for (int col = 0; col < model.getColumnCount(); col ++)
        {
            // The declared class must equal Date exactly, so a subclass such as java.sql.Timestamp
            // does not match.
            if (model.getColumnClass(col).equals(java.util.Date.class))
                table.getColumnModel().getColumn(col).setCellRenderer( renderer );
        }
        
        setupKeyListener();
    }

    public void setTitle(String text) {
        titleLabel.setText(text);
    }

    private void setupKeyListener() {
        filterTextBox.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {}

            public void keyPressed(KeyEvent e) {}

            public void keyReleased(KeyEvent e) {
                String text = filterTextBox.getText();

                // An empty field removes the filter so every row shows again.
                if (text.length() == 0) {
                    sorter.setRowFilter(null);
                    return;
                }

                // The text is a regular expression, not a literal. With no column indices,
                // regexFilter keeps a row when the pattern is found anywhere in any column's
                // string value; "ab" keeps a row containing "TAB". An unfinished pattern, such as
                // "a[", keeps the previous filter.
                try {
                    sorter.setRowFilter(RowFilter.regexFilter(REGEX_CASE_INSENSITIVE + text));
                } catch (PatternSyntaxException ex) {
                }
            }
        });
    }
    
    /**
     * Returns null when the model is not a PlasticAbstractTableModel or no row is selected. The
     * selected view row is converted to a model row because sorting and filtering change the view
     * order.
     */
    public Object getSelectedObject() {
        TableModel model = table.getModel();
        if (!(model instanceof PlasticAbstractTableModel) || table.getSelectedRow() == -1)
            return null;
        PlasticAbstractTableModel plasticModel = (PlasticAbstractTableModel) model;
        return plasticModel.getValueAt(table.getRowSorter().convertRowIndexToModel(table.getSelectedRow()));
    }

    public void addSelectionListener(ListSelectionListener listener) {
        if (table != null) {
            table.getSelectionModel().addListSelectionListener(listener);
        }
    }

    public void addMouseListener(MouseListener listener) {
        if (table != null) {
            table.addMouseListener(listener);
        }
    }

    public void selectObject(Object anObject) {
        // Scans rows in model order, comparing column 0 with equals, so the first match wins and
        // null cells are passed over. The model index is turned into a view index because the
        // sorter may reorder rows: model row 3 sorted to the top is selected as view row 0. With
        // no match the selection stays as it was.
        for (int i=0; i < table.getModel().getRowCount(); i++) {
            Object obj = table.getModel().getValueAt(i, 0);
            if (obj == null) {
                continue;
            }
            if (obj.equals(anObject)) {
                selectRow(table.convertRowIndexToView(i));
                break;
            }
        }
    }

    /**
     * Replaces the whole selection with the one row.
     */
    private void selectRow(int row) {
        table.getSelectionModel().setSelectionInterval(row, row);
    }

    /**
     * Each call adds another mouse listener to the table; a null menu adds nothing.
     */
    public void setContextMenu(final JPopupMenu menu, final PlasticMenuListener listener) {
        if (menu == null) {
            return;
        }

        table.addMouseListener(new MouseAdapter() {
            private void maybeShowPopup(MouseEvent e) {
                // Both press and release are checked because platforms differ in which one is the
                // popup trigger; a disabled table never shows the menu.
                if (!e.isPopupTrigger() || !table.isEnabled()) {
                    return;
                }

                Point p = new Point(e.getX(), e.getY());

                // An empty menu or a missing listener shows nothing. Otherwise the listener gets
                // the menu and the selected object (null when no row is selected), and only a true
                // return opens the menu at the click point.
                if (menu.getComponentCount() > 0 && listener != null) {
                    if (listener.menuAboutToShow(menu, getSelectedObject())) {
                        menu.show(table, p.x, p.y);
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }
        });
    }

    /***********************************************************************************************
     * GUI
     **********************************************************************************************/

    private void $$$setupUI$$$() {
        // centerPanel is a two-row grid. Row 0 holds a header with the title on the left and the
        // filter label and field on the right. Row 1 holds a scroll pane around the table, and
        // only this row asks for extra space.
        centerPanel = new JPanel();
        centerPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        centerPanel.setPreferredSize(new Dimension(550, 300));
        final JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        centerPanel.add(headerPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        headerPanel.add(filterPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel filterLabel = new JLabel();
        filterLabel.setText("Filter");
        filterPanel.add(filterLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        filterTextBox = new JTextField();
        // GridConstraints takes minimum, preferred and maximum sizes in that order, so the field
        // prefers a width of 150, with -1 leaving its height to the component.
        filterPanel.add(filterTextBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        titleLabel = new JLabel();
        titleLabel.setText("");
        headerPanel.add(titleLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JScrollPane scrollPane = new JScrollPane();
        centerPanel.add(scrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        table = new JTable();
        scrollPane.setViewportView(table);
    }

    /**
     * Returns the form's panel, which the constructor has already added to this FilteredTable.
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

    /***********************************************************************************************
     * Constants
     **********************************************************************************************/
    private static final String REGEX_CASE_INSENSITIVE = "(?i)";

    /***********************************************************************************************
     * GUI Variables
     **********************************************************************************************/
    private JTable table;
    /**
     * Read afresh on each key release; its text is not applied again when a new model and sorter
     * are set.
     */
    private JTextField filterTextBox;
    private JPanel centerPanel;
    private JLabel titleLabel;

    /***********************************************************************************************
     * Private Variables
     **********************************************************************************************/
    private TableRowSorter<TableModel> sorter;
    
    /***********************************************************************************************
     * DateTableRenderer
     **********************************************************************************************/
    private class DateTableRenderer extends DefaultTableCellRenderer
    {
        /**
         * Only Date values become text, as day, short month name, year and 24-hour time; other
         * values, including null, go unchanged to the default rendering.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            if( value instanceof java.util.Date )
                value = mFormat.format( value );
    
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
     
        /**
         * One formatter per renderer; its month names and time zone come from the JVM defaults.
         */
        private java.text.SimpleDateFormat mFormat = new java.text.SimpleDateFormat( "dd MMM yyyy HH:mm:ss");
    }
}
