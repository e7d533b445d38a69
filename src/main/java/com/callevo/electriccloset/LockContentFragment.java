/*
 * Shows one lock record passed in as a serialized argument, lets a manager edit and save its text
 * fields, and lets any user view, take and upload up to five photos and navigate to the lock. Each
 * web-service call runs on its own HttpThread, which reports back through handlergz with message
 * codes: 1 for the text save, 3 for an image save, 2 for the image fetch and 9 for any failure.
 * The parallel arrays bitmaps, bitshow and imgedit are indexed by photo slot 0 to 4 and are shared
 * by the fetch thread, the camera result and the button handlers. curimgset holds the 1-based slot
 * that the next camera result will fill. Between onStart and onStop a Baidu LocationClient keeps
 * myLatLng current, and that value is the start point for Baidu Map navigation.
 */
package com.callevo.electriccloset;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.callevo.electriccloset.datatype.DataLock;
import com.callevo.electriccloset.netaccess.CallWebService;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.OpenClientUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

import sun.misc.BASE64Encoder;

public class LockContentFragment extends BackHandledFragment{
    private static final String TAG = LockContentFragment.class.getSimpleName();
    /**
     * The lock being shown. onCreate reads it from the arguments, and the save button changes it
     * in place before sending it to the service.
     */
    private DataLock lockitem;

    /**
     * Set by the first back press after it pops the back stack, so that any later call returns
     * false and lets the activity handle the event.
     */
    private boolean hadIntercept;
    /**
     * The host activity, cast in onAttach. It is used for messages, launching the camera, the
     * fragment manager and posting to the UI thread.
     */
    private MainActivity mActivity;

    private static final String ARG_LOCKITEM = "lockitem";
    private TextView txtlockid;
    private EditText editlockname;
    private EditText editlockaddr;
    private EditText editlockcontent;
    private TextView txtcreatetime;
    private TextView txtcreateuser;
    private TextView txtlocal;
    private EditText editremark;
    /**
     * 1-based photo slot, set by each image view's click handlers before the camera opens.
     * onActivityResult subtracts 1 to index the arrays; for example, tapping imgthree sets 3 and
     * the photo lands in bitmaps[2].
     */
    private int curimgset;
    private Button btnlocal;
    private Button btnnavigation;
    private Button btnsaveimage;

    /**
     * File URI handed to the camera through saveFullImage. onActivityResult decodes the photo from
     * it and then deletes the file.
     */
    private Uri mOutPutFileUri;

    /**
     * The five image views in slot order, filled at the end of InitView. Handler case 2 walks this
     * array to repaint the thumbnails.
     */
    private ImageView[] imglist = new ImageView[5];
    /**
     * Full-size image per slot, from either the image fetch or the camera. It is the source for
     * the full-screen view and for the upload.
     */
    private Bitmap[] bitmaps = new Bitmap[5];
    /**
     * Thumbnail per slot. A null entry marks an empty slot, so a tap on that slot opens the camera
     * instead of the viewer.
     */
    private Bitmap[] bitshow = new Bitmap[5];
    /**
     * True for each slot that received a new camera photo. Only these slots are encoded and sent
     * by the save-image button.
     */
    private boolean[] imgedit = new boolean[5];
    private ImageView imgone;
    private ImageView imgtwo;
    private ImageView imgthree;
    private ImageView imgfour;
    private ImageView imgfive;

    public LockContentFragment() {
    }

    /**
     * Latest Baidu position, in bd09ll coordinates, written by MapLocationListener. It stays null
     * until the first fix arrives.
     */
    private LatLng myLatLng;
    /**
     * Registered on the Baidu client in onStart and unregistered in onStop.
     */
    public BDLocationListener myListener = new MapLocationListener();
    //声明LocationClient类
    public LocationClient mLocationClient = null;

    /**
     * Stores the lock as a Serializable argument, which onCreate reads back. Arguments survive the
     * framework re-creating the fragment.
     */
    public static LockContentFragment newInstance(DataLock lockitem) {
        LockContentFragment fragment = new LockContentFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LOCKITEM, lockitem);
        fragment.setArguments(args);
        return fragment;
    }

    private String picpath;

    /**
     * A no-argument Handler runs its messages on the looper of the thread that constructs it, and
     * this is where worker results touch the views. Each code matches one request type sent by
     * HttpThread.run.
     */
    Handler handlergz =new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The service returns "1" on success. Any other result shows nothing, and only
                    // code 9 reports a failure.
                    if (msg.getData().getString("data").equals("1"))
                        mActivity.showMessage("锁信息保存成功",0);
                    break;
                case 2:
                    // Only filled slots are repainted. Empty slots keep whatever the layout shows.
                    for(int i=0;i<5;i++){
                        if(bitshow[i]!=null) {
                            imglist[i].setImageBitmap(bitshow[i]);
                        }
                    }
                    break;
                case 3:
                    // Reached once per uploaded slot, so saving three edited photos can show the
                    // success message three times.
                    if (msg.getData().getString("data").equals("1"))
                        mActivity.showMessage("锁信息保存成功",0);
                    break;
                case 9:
                    mActivity.showMessage("网络获取数据失败,请重新刷新列表",Toast.LENGTH_LONG);
                    break;
                case 1001:
                    // Expects a Location parcelable under the key "location". It also re-enables
                    // the position button that was disabled on click.
                    Bundle data=msg.getData();
                    Location loc= data.getParcelable("location");
                    showLocation(loc);
                    btnlocal.setEnabled(true);
                    break;
            }
        }

    };

    /**
     * Runs GetCurrentLocation off the UI thread, because that method sleeps in a polling loop that
     * can take about half a minute.
     */
    public class GetLocalRunnable implements  Runnable {
        private static final String TAG = "My Runnable ===> ";

        @Override
        public void run() {
            GetCurrentLocation();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments lockitem stays null, and InitView dereferences it, so the
        // fragment has to be built through newInstance.
        if (getArguments() != null) {
            lockitem = (DataLock) getArguments().getSerializable(ARG_LOCKITEM);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered before start() so that it receives the first fix. The options
        // are applied before start() as well.
        mLocationClient = new LocationClient(this.getActivity().getApplicationContext());
        //声明LocationClient类
        mLocationClient.registerLocationListener(myListener);
        //注册监听函数
        initLocation();
        mLocationClient.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops location updates, so myLatLng is refreshed only while the fragment is started.
        mLocationClient.unRegisterLocationListener(myListener);
        mLocationClient.stop();
    }

    /**
     * Requests a high-accuracy fix about every 1000 ms in bd09ll coordinates. This matches the
     * Baidu-coordinate end point that the navigation button computes.
     */
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度
        option.setCoorType("bd09ll");//设置返回经纬度坐标类型：百度经纬度坐标
        option.setScanSpan(1000);//设置发起定位请求的间隔，单位ms
        option.setIsNeedAddress(true);//设置需要地址信息
        option.setOpenGps(true);//设置使用gps
        option.setLocationNotify(true);//设置当GPS有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);//需要位置描述信息
        option.setIsNeedLocationPoiList(true);//需要周边POI信息
        option.setIgnoreKillProcess(false);//设置stop时是否杀死定位SDK的进程
        option.SetIgnoreCacheException(false);//设置是否收集Crash信息
        option.setEnableSimulateGps(false);//设置是否需要过滤gps仿真结果
        mLocationClient.setLocOption(option);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1 is handled, and only the first result entry is checked. A denied or
        // cancelled request leaves this screen. Code 2, the location request, has no branch, so
        // its result changes nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // 权限被拒绝时返回上一页
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                return;
            }
        }
    }
    /**
     * Shared by the camera, write-storage and read-storage requests in onActivityCreated, so a
     * denial of any of them leads to the same exit.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA_STORAGE = 1;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCAL = 2;
    /**
     * InitView needs lockitem, which onCreate has already set by the time this runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lock_content, container, false);
        InitView(view);
        return view;
    }

    /**
     * The first press pops back to the previous fragment and reports the event as consumed. Any
     * later press returns false.
     */
    @Override
    protected boolean onBackPressed() {
        // 是否拦截事件
        boolean flag = true;
        // popBackStack()表示回到当前fragment的上一个fragment
        if (hadIntercept) {
            flag = false;
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
            hadIntercept = true;
        }
        return flag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // 由于要调用Activity的一些方法，所以这里要得到Activity的对象
        mActivity = (MainActivity) context;
        mActivity.islockcontent=true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each permission that is not granted, and for which no rationale is due, is requested
        // separately. When the check is false, nothing is requested.
        if (GlobalData.isMNC()) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA_STORAGE);

            }
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_CAMERA_STORAGE);

            }
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_CAMERA_STORAGE);

            }
        }
        // Starts the image fetch after the view exists, so imglist is filled before handler case 2
        // repaints from it.
        ResponseGetLockImage(lockitem);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity flag that onAttach set.
        mActivity.islockcontent=false;
    }

    /**
     * Fills the widgets from lockitem and wires every click handler. It then applies the manager
     * check and disables navigation when the lock has no coordinates.
     */
    private void InitView(View view)
    {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        txtlockid=(TextView) view.findViewById(R.id.txt_lockcontent_lockid);
        txtlockid.setText(lockitem.getLockid());
        editlockname=(EditText) view.findViewById(R.id.edit_lockcontent_lockname);
        editlockname.setText(lockitem.getLockname());
        editlockaddr=(EditText) view.findViewById(R.id.edit_lockcontent_lockaddr);
        editlockaddr.setText(lockitem.getLockaddr());
        editlockcontent=(EditText) view.findViewById(R.id.edit_lockcontent_lockcontent);
        editlockcontent.setText(lockitem.getContent());
        txtcreatetime=(TextView) view.findViewById(R.id.txt_lockcontent_createtime);
        // SimpleDateFormat.format accepts a Date or a Number, so getCreatetime must return one of
        // them.
        txtcreatetime.setText(sdf.format(lockitem.getCreatetime()));
        txtcreateuser=(TextView) view.findViewById(R.id.txt_lockcontent_createuser);
        txtcreateuser.setText(lockitem.getCreateuser());
        txtlocal=(TextView) view.findViewById(R.id.txt_lockcontent_gcode);
        txtlocal.setText(lockitem.getGcode());
        editremark=(EditText) view.findViewById(R.id.edit_lockcontent_remark);
        editremark.setText(lockitem.getRemark());

        btnlocal=(Button) view.findViewById(R.id.btn_lockcotent_getgps);
        btnlocal.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button keeps a second lookup thread from starting.
                // GetCurrentLocation re-enables it on each of its exits.
                btnlocal.setEnabled(false);
                new Thread(new LockContentFragment.GetLocalRunnable()).start();
            }
        });

        imgone=(ImageView) view.findViewById(R.id.img_lockcotent_one);
        // An empty slot opens the camera. A filled slot writes its full-size bitmap to showimg.png
        // in the external storage root, replacing any earlier file, and then opens the viewer.
        imgone.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                curimgset=1;
                if(bitshow[curimgset-1]==null)
                {
                    saveFullImage();
                }
                else {
                    Bitmap tempbitmap =bitmaps[curimgset-1] ;
                    String savefolder = Environment.getExternalStorageDirectory().toString();
                    File f = new File(savefolder, "showimg.png");
                    if (f.exists()) {
                        f.delete();
                    }
                    try {
                        FileOutputStream out = new FileOutputStream(f);
                        // PNG is lossless, so Android ignores the quality value of 90 here.
                        tempbitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                        out.close();
                        // The intent carries no extras. The shared file is the only thing this
                        // code prepares for the viewer.
                        Intent intentshowimg = new Intent(mActivity, ShowImgActivity.class);
                        intentshowimg.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentshowimg);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // A long press always opens the camera, even for a filled slot, and the new photo replaces
        // the old one.
        imgone.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                curimgset=1;
                saveFullImage();
                return true;
            }
        });

        imgtwo=(ImageView) view.findViewById(R.id.img_lockcotent_two);
        // Same behaviour as slot one, for slot 2.
        imgtwo.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                curimgset=2;
                if(bitshow[curimgset-1]==null)
                {
                    saveFullImage();
                }
                else {
                    Bitmap tempbitmap =bitmaps[curimgset-1] ;
                    String savefolder = Environment.getExternalStorageDirectory().toString();
                    File f = new File(savefolder, "showimg.png");
                    if (f.exists()) {
                        f.delete();
                    }
                    try {
                        FileOutputStream out = new FileOutputStream(f);
                        tempbitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                        out.close();
                        Intent intentshowimg = new Intent(mActivity, ShowImgActivity.class);
                        intentshowimg.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentshowimg);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        imgtwo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                curimgset=2;
                saveFullImage();
                return true;
            }
        });


        imgthree=(ImageView) view.findViewById(R.id.img_lockcotent_three);
        // Same behaviour as slot one, for slot 3.
        imgthree.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                curimgset=3;
                if(bitshow[curimgset-1]==null)
                {
                    saveFullImage();
                }
                else {
                    Bitmap tempbitmap =bitmaps[curimgset-1] ;
                    String savefolder = Environment.getExternalStorageDirectory().toString();
                    File f = new File(savefolder, "showimg.png");
                    if (f.exists()) {
                        f.delete();
                    }
                    try {
                        FileOutputStream out = new FileOutputStream(f);
                        tempbitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                        out.close();
                        Intent intentshowimg = new Intent(mActivity, ShowImgActivity.class);
                        intentshowimg.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentshowimg);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        imgthree.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                curimgset=3;
                saveFullImage();
                return true;
            }
        });

        imgfour=(ImageView) view.findViewById(R.id.img_lockcotent_four);
        // Same behaviour as slot one, for slot 4.
        imgfour.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                curimgset=4;
                if(bitshow[curimgset-1]==null)
                {
                    saveFullImage();
                }
                else {
                    Bitmap tempbitmap =bitmaps[curimgset-1] ;
                    String savefolder = Environment.getExternalStorageDirectory().toString();
                    File f = new File(savefolder, "showimg.png");
                    if (f.exists()) {
                        f.delete();
                    }
                    try {
                        FileOutputStream out = new FileOutputStream(f);
                        tempbitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                        out.close();
                        Intent intentshowimg = new Intent(mActivity, ShowImgActivity.class);
                        intentshowimg.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentshowimg);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        imgfour.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                curimgset=4;
                saveFullImage();
                return true;
            }
        });

        imgfive=(ImageView) view.findViewById(R.id.img_lockcotent_five);
        // Same behaviour as slot one, for slot 5.
        imgfive.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                curimgset=5;
                if(bitshow[curimgset-1]==null)
                {
                    saveFullImage();
                }
                else {
                    Bitmap tempbitmap =bitmaps[curimgset-1] ;
                    String savefolder = Environment.getExternalStorageDirectory().toString();
                    File f = new File(savefolder, "showimg.png");
                    if (f.exists()) {
                        f.delete();
                    }
                    try {
                        FileOutputStream out = new FileOutputStream(f);
                        tempbitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                        out.close();
                        Intent intentshowimg = new Intent(mActivity, ShowImgActivity.class);
                        intentshowimg.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentshowimg);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        imgfive.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                curimgset=5;
                saveFullImage();
                return true;
            }
        });

        Button btnsave=(Button) view.findViewById(R.id.btn_lockcontent_save);
        btnsave.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the trimmed field values into lockitem before sending. The gcode comes
                // from the coordinate text, which the position button may have just filled.
                lockitem.setLockname(editlockname.getText().toString().trim());
                lockitem.setLockaddr(editlockaddr.getText().toString().trim());
                lockitem.setContent(editlockcontent.getText().toString().trim());
                lockitem.setGcode(txtlocal.getText().toString().trim());
                lockitem.setRemark(editremark.getText().toString().trim());
                ResponseSetLockContent(lockitem);
            }
        });
        // Fixes the slot order that handler case 2 and the array indices rely on.
        imglist[0]=imgone;
        imglist[1]=imgtwo;
        imglist[2]=imgthree;
        imglist[3]=imgfour;
        imglist[4]=imgfive;

        btnsaveimage=(Button) view.findViewById(R.id.btn_lockcontent_saveimage);
        btnsaveimage.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each edited slot is JPEG-compressed at quality 40, Base64-encoded and sent as
                // its own request on its own thread, with a 1-based slot number; index 0 is sent
                // as slot 1.
                for(int i=0;i<5;i++){
                    if(imgedit[i]==true)
                    {
                        ByteArrayOutputStream byos = new ByteArrayOutputStream();
                        bitmaps[i].compress(Bitmap.CompressFormat.JPEG, 40, byos);
                        byte[] b = byos.toByteArray();
                        BASE64Encoder enc = new BASE64Encoder();
                        String bstr=enc.encode(b);
                        ResponseSaveLockImage(lockitem,i+1,bstr);
                    }
                }

            }
        });

        btnnavigation=(Button) view.findViewById(R.id.btn_lockcontent_navigation);
        btnnavigation.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the raw coordinate text under the key "gpscode" to LockLocationFragment.
                // addToBackStack lets back return to this screen.
                Bundle bundle=new Bundle();
                bundle.putString("gpscode",txtlocal.getText().toString().trim());
                LockLocationFragment lockLocationFragment=new LockLocationFragment() ;
                lockLocationFragment=lockLocationFragment.newInstance();
                lockLocationFragment.setArguments(bundle);
                FragmentManager fragmentManager=mActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
                //通过这种方式关联起来，类似过去Intent的传值
                fragmentTransaction.replace(R.id.fragment_container, lockLocationFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });
        Button btnnavigationbaidu=(Button) view.findViewById(R.id.btn_lockcontent_nav);
        btnnavigationbaidu.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The text must read "latitude,longitude", the order that showLocation writes.
                    // For example, "30.500000,120.250000" gives LatLng(30.5, 120.25).
                    String[] gpsparts = txtlocal.getText().toString().split(",");
                    double x = Double.parseDouble(gpsparts[0]);
                    double y = Double.parseDouble(gpsparts[1]);
                    LatLng gpsLatLng = new LatLng(x, y);
                    // The stored value is treated as a GPS fix and converted to Baidu coordinates,
                    // so that it matches the bd09ll start point in myLatLng.
                    CoordinateConverter converter = new CoordinateConverter();
                    converter.from(CoordinateConverter.CoordType.GPS);
                    converter.coord(gpsLatLng);
                    LatLng endbaiduLatLng = converter.convert();
                    startNavi(myLatLng,endbaiduLatLng,"我的位置",editlockname.getText().toString().trim());
                }
                catch (Exception ex){
                    // A missing comma or a non-numeric part throws while parsing, and the
                    // exception message is shown.
                    mActivity.showMessage(ex.getMessage().toString(),Toast.LENGTH_LONG);
                }
            }
        });

        //权限控制
        if (!GlobalData.IsManager()) {
            btnsave.setVisibility(View.GONE);
            btnsaveimage.setVisibility(View.GONE);
            btnlocal.setVisibility(View.GONE);
            editlockname.setEnabled(false);
            editlockaddr.setEnabled(false);
            editlockcontent.setEnabled(false);
            btnnavigation.setVisibility(View.VISIBLE);
        }
        else {
            btnsave.setVisibility(View.VISIBLE);
            btnsaveimage.setVisibility(View.VISIBLE);
            btnlocal.setVisibility(View.VISIBLE);
            editlockname.setEnabled(true);
            editlockaddr.setEnabled(true);
            editlockcontent.setEnabled(true);
        }
        // Checked once while the view is built. Filling the coordinates later with the position
        // button does not enable these buttons.
        if(txtlocal.getText().toString().trim().length()==0){
            btnnavigation.setEnabled(false);
            btnnavigationbaidu.setEnabled(false);
        }
    }
    // 启动百度地图导航
    public void startNavi(LatLng startPt,LatLng endPt,String startname,String endname) {
        // Start and end points must both be in Baidu coordinates. The start is myLatLng, which
        // stays null until the first Baidu fix.
        NaviParaOption para = new NaviParaOption()
                .startPoint(startPt).endPoint(endPt)
                .startName(startname).endName(endname);
        try {
            BaiduMapNavigation.openBaiduMapNavi(para, mActivity);
        } catch (BaiduMapAppNotSupportNaviException e) {
            // The library throws this when the Baidu Map app is missing or cannot navigate, and
            // the user is then offered an install.
            e.printStackTrace();
            showDialog();
        }
    }

    /**
     *  指导用户下载地图App
     */
    public void showDialog() {
        // Confirm dismisses the dialog and sends the user to get the Baidu Map app through
        // OpenClientUtil. Cancel only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                OpenClientUtil.getLatestBaiduMapApp(mActivity);
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    public void ResponseSaveLockImage(DataLock savelock,int imageindex,String imgbase64){
        // Uploads one slot's image; imgindex runs from 1 to 5. The result comes back to handlergz
        // as code 3.
        HttpThread thread = new HttpThread(handlergz);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("lockid", savelock.getLockid());
            params.put("imgindex", imageindex);
            params.put("imgbase64", imgbase64);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        String url = "http://service.example:8888/MainService.asmx";
        String nameSpace = "http://tempuri.org/";
        // The method name also selects the branch in HttpThread.run, so it must equal the literal
        // tested there.
        String methodName = "WebSetUpdateMainLockImage";
        thread.doStart(url, nameSpace, methodName, params);
    }

    public void ResponseGetLockImage(DataLock savelock){
        // Fetches all of the lock's images. The thread fills the slot arrays and then posts code
        // 2.
        HttpThread thread = new HttpThread(handlergz);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("lockid", savelock.getLockid());
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        String url = "http://service.example:8888/MainService.asmx";
        String nameSpace = "http://tempuri.org/";
        String methodName = "WebGetMainLockImage";
        thread.doStart(url, nameSpace, methodName, params);
    }

    public void ResponseSetLockContent(DataLock savelock){
        // Sends the edited text fields. The result comes back as code 1.
        HttpThread thread = new HttpThread(handlergz);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("lockid", savelock.getLockid());
            params.put("lockname",savelock.getLockname() );
            params.put("lockaddr", savelock.getLockaddr());
            params.put("content",savelock.getContent());
            params.put("gcode", savelock.getGcode());
            params.put("remark", savelock.getRemark());
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        String url = "http://service.example:8888/MainService.asmx";
        String nameSpace = "http://tempuri.org/";
        String methodName = "WebSetUpdateMainLock";
        thread.doStart(url, nameSpace, methodName, params);
    }

    /**
     * One thread per request. doStart stores the call details and then calls start(), and a Thread
     * cannot be started twice, so each instance serves one call.
     */
    public class HttpThread extends Thread {
        private Handler handle = null;
        String url = null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String, Object> params = null;

        public HttpThread(android.os.Handler hander) {
            handle = hander;
        }

        public void doStart(String url, String nameSpace, String methodName,
                            HashMap<String, Object> params) {
            this.url = url;
            this.nameSpace = nameSpace;
            this.methodName = methodName;
            this.params = params;
            start();
        }

        @Override
        public void run() {
            super.run();
            try {
                // Compares by reference. This matches because the callers pass compile-time
                // literals, which Java interns. A method name built at runtime would match no
                // branch, and no message would be sent.
                if (methodName == "WebSetUpdateMainLock") {
                    String result = CallWebService.CallWebServiceObject(url, nameSpace,
                            methodName, params).toString();
                    // 向Handler发送消息,更新UI
                    Message message = handle.obtainMessage();
                    Bundle b = new Bundle();
                    message.what = 1;
                    b.putString("data", result.toString());
                    message.setData(b);
                    handle.sendMessage(message);
                }
                else if (methodName == "WebSetUpdateMainLockImage") {
                    String result = CallWebService.CallWebServiceObject(url, nameSpace,
                            methodName, params).toString();
                    // 向Handler发送消息,更新UI
                    Message message = handle.obtainMessage();
                    Bundle b = new Bundle();
                    message.what = 3;
                    b.putString("data", result.toString());
                    message.setData(b);
                    handle.sendMessage(message);
                }
                else if (methodName == "WebGetMainLockImage") {
                    // Properties are read by position: property i fills slot i-1+1, that is, array
                    // index i. A response with more than five properties would overflow the arrays
                    // and end in code 9.
                    SoapObject result = CallWebService.CallWebService(url, nameSpace,
                            methodName, params);
                    if(result!=null) {//object数组
                        if (result.getPropertyCount() > 0) {
                            PropertyInfo propertyInfo = new PropertyInfo();
                            for (int i = 0; i < result.getPropertyCount(); i++) {
                                result.getPropertyInfo(i, propertyInfo);
                                String tempdata = propertyInfo.getName();
                                String tempobj = propertyInfo.getValue().toString();
                                // Only properties named "string" carry image data. "anyType{}" is
                                // the text ksoap2 produces for an empty element, and it clears
                                // that slot's thumbnail.
                                if (tempdata.trim().equals("string")) {
                                    if(tempobj.equals("anyType{}")==true) {
                                        bitshow[i] = null;
                                    }
                                    else{
                                        // The Base64 text is decoded twice: once into the full
                                        // bitmap, and once again resized with the argument 60 for
                                        // the thumbnail.
                                        byte[] imagebyte= GlobalData.StringToBase64(tempobj);
                                        bitmaps[i] =  GlobalData.Bytes2Bimap(imagebyte);
                                        bitshow[i] = GlobalData.resizeBitmap(GlobalData.Bytes2Bimap(imagebyte),60);
                                    }
                                }
                            }
                        }
                    }
                    // 向Handler发送消息,更新UI
                    Message message = handle.obtainMessage();
                    // Sent even when the result is null or empty, so the repaint always runs.
                    message.what = 2;
                    handle.sendMessage(message);
                }
            } catch (Exception e) {
                // Any failure, whether in the call or in decoding, is reported as code 9.
                Message message = handle.obtainMessage();
                //向Handler发送消息,更新UI
                message.what = 9;
                handle.sendMessage(message);
            }
        }
    }

    /**
     * Builds a unique file name from the current time in milliseconds inside the elepic folder,
     * then asks the activity to launch the camera with that URI. The result returns through
     * onActivityResult.
     */
    private void saveFullImage() {
        //需要的权限WRITE_EXTERNAL_STORAGE
        String path= Environment.getExternalStorageDirectory().toString()+"/elepic";

        File path1 = new File(path);
        if(!path1.exists()){
            path1.mkdirs();
        }
        File file=new File(path1,System.currentTimeMillis()+".jpg");
        mOutPutFileUri=Uri.fromFile(file);
        mActivity.CallCapture(mOutPutFileUri);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK is handled. The photo is read from mOutPutFileUri,
        // not from the returned intent.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if(data!=null) {
                if (data.hasExtra("data")) {
                    Bitmap parcelableExtra = data.getParcelableExtra("data");
                }
            }
            if(mOutPutFileUri!=null){
                File file=new File(mOutPutFileUri.getPath());
                try {
                    // The same file is decoded twice with different bounds: 960 by 1706 for the
                    // stored image and 120 by 284 for the thumbnail.
                    Bitmap savemap=GlobalData.getBitmapFromFile(file,960,1706);
                    Bitmap showmap=GlobalData.getBitmapFromFile(file,120,284);
                    bitmaps[curimgset-1]=savemap;
                    // Marks the slot for upload by the save-image button.
                    imgedit[curimgset-1]=true;
                    bitshow[curimgset-1] = showmap;

                    // This quality-60 compression only feeds the size log. The upload
                    // re-compresses at quality 40.
                    int bytecount=savemap.getByteCount();
                    ByteArrayOutputStream byos = new ByteArrayOutputStream();
                    savemap.compress(Bitmap.CompressFormat.JPEG, 60, byos);
                    byte[] b = byos.toByteArray();
                    Log.w(TAG, String.format("lannomex bytecount=%d ,compress byte=%d",bytecount,b.length));

                    switch (curimgset){
                        case 1:
                            imgone.setImageBitmap(showmap);
                            break;
                        case 2:
                            imgtwo.setImageBitmap(showmap);
                            break;
                        case 3:
                            imgthree.setImageBitmap(showmap);
                            break;
                        case 4:
                            imgfour.setImageBitmap(showmap);
                            break;
                        case 5:
                            imgfive.setImageBitmap(showmap);
                            break;
                    }
                }
                catch (Exception ex){
                    Log.e(TAG,ex.getMessage().toString());
                }
                finally {
                    // The photo file is always deleted, so until it is uploaded the picture exists
                    // only in memory.
                    GlobalData.deleteFile(file);
                }
            }
        }
    }

    /**
     * Runs on a worker thread. It prefers GPS, then the network provider, among the enabled
     * providers, and polls for a last known location. Every exit posts back to the UI thread and
     * re-enables the position button.
     */
    public void GetCurrentLocation() {

        //1.获取位置管理器
        LocationManager locationManager = (LocationManager) mActivity
                .getSystemService(Context.LOCATION_SERVICE);

        //2.获取位置提供者，GPS或是NetWork
        List<String> providers = locationManager.getProviders(true);

        String locationProvider = null;
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            //如果是GPS
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            //如果是Network
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            // No enabled provider: the user is told, and nothing is polled.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "没有可用的位置提供器", Toast.LENGTH_SHORT).show();
                    btnlocal.setEnabled(true);
                }
            });
            return;
        }

        //3.获取上次的位置，一般第一次运行，此值为null
        Location location = null;
        try {
            if (GlobalData.isMNC()) {
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // The request is only issued here. The polling below starts at once without
                    // waiting for the user's answer, and without the permission
                    // getLastKnownLocation throws, which leads to the catch block.
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            MY_PERMISSIONS_REQUEST_ACCESS_LOCAL);

                }
            }
            // Trace: each pass sleeps 1000 ms, counts, switches provider and then reads from the
            // new provider. The first read therefore comes from the provider not chosen above.
            // After 30 reads the 31st pass breaks, about 31 seconds in.
            int getcount=0 ;
            //位置为空时，每隔1000毫秒交替切换提供者获取一次位置，最多30次
            for (; location == null; location = locationManager.getLastKnownLocation(locationProvider)) {
                Thread.sleep(1000);
                getcount++ ;
                if(getcount>30){
                    break;
                }
                if(locationProvider==LocationManager.GPS_PROVIDER){
                    locationProvider=LocationManager.NETWORK_PROVIDER ;
                }
                else {
                    locationProvider=LocationManager.GPS_PROVIDER ;
                }
            }
            // Views may only be touched on the main thread, so every result is posted through
            // runOnUiThread.
            if (location != null) {
                final Location temploc=location;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLocation(temploc);
                        btnlocal.setEnabled(true);
                    }
                });
            }
            else{
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.showMessage("取位置出错:请确保gps打开,或网络正常",1);
                        btnlocal.setEnabled(true);
                    }
                });
            }
        } catch (Exception e) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.showMessage("取位置出错:请确保gps打开,或网络正常",1);
                    btnlocal.setEnabled(true);
                }
            });
        }
    }

    /**
     * Writes latitude and then longitude with six decimals. For example, 30.5 and 120.25 become
     * "30.500000,120.250000", which is the order the navigation button parses.
     */
    private void showLocation(Location location) {
        if (location != null) {
            txtlocal.setText(String.format("%f,%f",location.getLatitude(),
                    location.getLongitude()));
        }
    }

    LocationListener locationListener = new LocationListener() {

        // Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
        @Override
        public void onStatusChanged(String provider, int status, Bundle arg2) {
        }

        // Provider被enable时触发此函数，比如GPS被打开
        @Override
        public void onProviderEnabled(String provider) {
        }

        // Provider被disable时触发此函数，比如GPS被关闭
        @Override
        public void onProviderDisabled(String provider) {
        }

        //当坐标改变时触发此函数
        @Override
        public void onLocationChanged(Location location) {
            // Puts each update into the coordinate text and logs it.
            showLocation(location);
            Log.w(TAG, "lannomex location:" + String.format("%f,%f", location.getLatitude(),
                    location.getLongitude()));
        }
    };

    /**
     * Receives Baidu fixes about once a second while the client is started.
     */
    public class MapLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                //MyLocationData加载地图对象时，提供的数据参数信息
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())//定位精度的大小，这里是location.getRadius()
                        .direction(100)//设置手机自身方向，这里为100
                        .latitude(location.getLatitude())//获取纬度
                        .longitude(location.getLongitude())//获取经度
                        .build();

                // This value becomes the navigation start point, in the bd09ll coordinates that
                // initLocation requested.
                myLatLng=new LatLng(location.getLatitude(), location.getLongitude());

            }
        }
    }
}
