/*
 * Shows a list of lock log records, one row per entry, filling log id, lock id, user id and time
 * into a recycled row layout.
 */
package com.callevo.electriccloset.datatype;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callevo.electriccloset.R;
import com.lannomex.bluetooth.blehomelibrary.DataEleLog;

import java.text.SimpleDateFormat;
import java.util.List;

public class LocklogAdapter extends BaseAdapter {
    private Context mContext;
    private List<DataEleLog> mList;

    public LocklogAdapter(Context context, List<DataEleLog> list)
    {
        mContext=context;
        // The list is kept by reference, not copied. The adapter never calls notifyDataSetChanged,
        // so whoever changes the list must call it.
        mList=list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the record; callers needing data must index the
        // list.
        return i;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataEleLog logrecord = mList.get(position);
        ViewHolder vh;
        // Rows are inflated once and their TextViews cached in the tag, so recycled rows skip
        // findViewById.
        if(convertView==null){
            vh=new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.locklog_list_content, parent, false);
            vh.txtlogid = (TextView) convertView.findViewById(R.id.txtloglistid);
            vh.txtloglock=(TextView)convertView.findViewById(R.id.txtloglistlockid);
            vh.txtloguser=(TextView)convertView.findViewById(R.id.txtloglistuserid);
            vh.txtlogtime=(TextView) convertView.findViewById(R.id.txtloglisttime);

            convertView.setTag(vh);
        }else {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.txtlogid.setText(String.valueOf(logrecord.getLogid()));
        vh.txtloglock.setText(String.valueOf(logrecord.getLockid()));
        vh.txtloguser.setText(String.valueOf(logrecord.getUserid()));
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // logtime must be set, since it is passed straight to the formatter.
        vh.txtlogtime.setText(sdf.format(logrecord.getLogtime()));
        return convertView;
    }

    private class ViewHolder {
        private TextView txtlogid;
        private TextView txtloglock;
        private TextView txtloguser;
        private TextView txtlogtime;
    }
}
