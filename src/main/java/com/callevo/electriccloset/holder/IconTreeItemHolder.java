/*
 * Supplies the view for one node of the group tree: it inflates a row layout and fills one text
 * view with an icon string and another with the node's label. IconTreeItem is the value attached
 * to each TreeNode, and the tree library hands it back to createNodeView for display.
 */
package com.callevo.electriccloset.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.callevo.electriccloset.R;
import com.callevo.electriccloset.datatype.DataGroup;
import com.unnamed.b.atv.model.TreeNode;

/**
 * 分组树的结点视图: 图标(字符串资源)加分组名.
 */
public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {

    public IconTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, IconTreeItem value) {
        // Inflated with no parent and no attach, so the row is returned unattached for the tree
        // library to place.
        final View view = LayoutInflater.from(context).inflate(R.layout.layout_icon_node, null, false);
        TextView txticon = (TextView) view.findViewById(R.id.txt_node_icon);
        TextView txtvalue = (TextView) view.findViewById(R.id.txt_node_value);
        // The icon is a string resource id, so the call throws Resources.NotFoundException if the
        // id does not exist.
        txticon.setText(context.getString(value.icon));
        txtvalue.setText(value.text);
        return view;
    }

    public static class IconTreeItem {
        public int icon;
        public String text;
        /**
         * Carried with the node so code holding the TreeNode can get its group back;
         * createNodeView does not display it.
         */
        public DataGroup selgroup;

        public IconTreeItem(int icon, String text, DataGroup selgroup) {
            this.icon = icon;
            this.text = text;
            this.selgroup = selgroup;
        }
    }
}
