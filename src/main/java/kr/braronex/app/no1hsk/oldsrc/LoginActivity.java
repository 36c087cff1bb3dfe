/*
 * Signs a user in with an ID and password against a JSON login service and stores the session
 * through pref on success. onCreate restores any saved ID and password and highlights the bottom
 * tab named by the RECENT_PAGE_NUM extra. Login starts from the password field's done or enter
 * key, or from the login button in myClickHandler. excuteLogin checks input and connectivity, then
 * asks for confirmation; only the confirm listener sends the request, and the response handler
 * maps each loginResult value to a message or to finishing with RESULT_OK.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import kr.braronex.app.no1hsk.PopupActivity;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonUrl;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements TextView.OnEditorActionListener {

    /**
     * Intent extra key for the bottom tab the caller came from; values 1 to 4 highlight a tab, and
     * the default 0 or any other value highlights none.
     */
    public static final String EXTRA_RECENT_PAGE_NUM = "RECENT_PAGE_NUM";

    Context mContext;

    EditText etID, etPW;
    RelativeLayout rlProgress;
    ImageButton ibBottom01, ibBottom02, ibBottom03, ibBottom04;
    ToggleButton tbSaveID, tbSavePW;

    /**
     * Kept so myClickHandler can skip starting the screen for the tab that is already current.
     */
    int nRecentPage = 0;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_login );
        mContext = this;
        actList.add( this );

        etID = (EditText) findViewById( R.id.etID );
        // IME_ACTION_NEXT moves focus from the ID field to the password field. The private option
        // asks keyboards that honour it to start in English input.
        etID.setImeOptions( EditorInfo.IME_ACTION_NEXT );
        etID.setPrivateImeOptions( "defaultInputmode=english;" );
        etPW = (EditText) findViewById( R.id.etPW );
        // Only the password field gets this listener, so only its done or enter key starts a
        // login.
        etPW.setOnEditorActionListener( this );

        ibBottom01 = (ImageButton) findViewById( R.id.ibBottom01 );
        ibBottom02 = (ImageButton) findViewById( R.id.ibBottom02 );
        ibBottom03 = (ImageButton) findViewById( R.id.ibBottom03 );
        ibBottom04 = (ImageButton) findViewById( R.id.ibBottom04 );

        rlProgress = (RelativeLayout) findViewById( R.id.rlProgress );

        tbSaveID = (ToggleButton) findViewById( R.id.tbSaveID );
        tbSavePW = (ToggleButton) findViewById( R.id.tbSavePW );

        nRecentPage = getIntent().getIntExtra( EXTRA_RECENT_PAGE_NUM, 0 );
        // Example: an extra of 3 swaps the third tab to its _up image, while 0 or 5 leaves all
        // four images unchanged.
        switch (nRecentPage) {
            case 1:
                ibBottom01.setImageResource( R.drawable.btn_bottom01_up );
                break;
            case 2:
                ibBottom02.setImageResource( R.drawable.btn_bottom02_up );
                break;
            case 3:
                ibBottom03.setImageResource( R.drawable.btn_bottom03_up );
                break;
            case 4:
                ibBottom04.setImageResource( R.drawable.btn_bottom04_up );
                break;
            default:
                break;
        }

        // Restore the saved ID and password
        if (pref.get( "isSaveID", false )) {
            tbSaveID.setChecked( true );
            etID.setText( pref.getUserID() );
        } else {
            tbSaveID.setChecked( false );
        }
        // The two flags are read separately, so a saved password is restored even when the ID is
        // not.
        if (pref.get( "isSavePW", false )) {
            tbSavePW.setChecked( true );
            etPW.setText( pref.getUserPW() );
            // Setting the password transformation again keeps the restored text masked.
            etPW.setTransformationMethod( PasswordTransformationMethod.getInstance() );
        } else {
            tbSavePW.setChecked( false );
        }
    }

    private void excuteLogin() {
        // Both fields must be non-empty; if either is empty, only a message is shown and nothing
        // is sent.
        if (etID.getText().toString().length() < 1 || etPW.getText().toString().length() < 1) {
            showDialog( "\uc544\uc774\ub514\uc640 \ube44\ubc00\ubc88\ud638\ub97c \ubaa8\ub450 \uc785\ub825\ud574\uc8fc\uc138\uc694" );
        } else {
            // A status below 1 is treated as no connection, and only the stored message is shown.
            if ( KPsUtils.getConnectivityStatus( mContext ) < 1 ) {
                showDialog( getString( R.string.alertMessage_needconnected ) );
            } else {
                // mLoginOnClickListener is passed here, and it is the only place the login request
                // is built and sent.
                showDialog( "\ub85c\uadf8\uc778\uc744 \ud558\uac8c\ub418\uba74 \uae30\uae30\uac00 \ub4f1\ub85d\ub418\uba70, \ub2e4\ub978 \ub514\ubc14\uc774\uc2a4\uc5d0\uc11c \uc774\uc6a9\uc774 \ubd88\uac00\ub2a5\ud569\ub2c8\ub2e4."
                        + "\n" + "\uae30\uae30\ud574\uc9c0\ub294 \uace0\uac1d\uc13c\ud130\uc5d0 \ubb38\uc758\ud574\uc8fc\uc138\uc694." + "\n" + "\ub85c\uadf8\uc778 \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?"
                        , mLoginOnClickListener, null );
            }
        }
    }

    DialogInterface.OnClickListener mLoginOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick( DialogInterface dialog, int which ) {
            // The fields are read when the dialog is clicked, not when excuteLogin checked them.
            // Platform, app version and a device ID from KPsUtils are added to the credentials.
            RequestParams params = new RequestParams();
            params.add( "mooID", etID.getText().toString() );
            params.add( "moonPW", etPW.getText().toString() );
            params.add( "os", "android" );
            params.add( "appVersion", KPsUtils.getApplicationVersionName( getApplicationContext() ) );
            params.add( "uuid", KPsUtils.getDeviceID( getApplicationContext() ) );

            // The parameters go out as a GET query. onStart and onFinish show and hide rlProgress
            // around the call.
            new MyAsyncHttpClient().get( "http://server.example/api/json_login.php", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    rlProgress.setVisibility( View.VISIBLE );
                    super.onStart();
                }

                @Override
                public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {
                    try {
                        // Switches on the loginResult string; if that key is missing, a
                        // JSONException is raised and caught below.
                        switch (response.getString( "loginResult" )) {
                            case "success":
                                // Stores the entered ID and password with the two toggle states,
                                // plus userName and isLifeTime from the response. If isLifeTime
                                // cannot be read as a boolean, getBoolean throws, and the toast
                                // and finish are skipped.
                                pref.login( etID.getText().toString(), tbSaveID.isChecked(), etPW.getText().toString(),
                                        tbSavePW.isChecked(), response.getString( "userName" ),
                                        response.getBoolean( "isLifeTime" ) );
                                Toast.makeText( getApplicationContext(), "\ub85c\uadf8\uc778 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT ).show();
                                // RESULT_OK reaches the caller if it started this screen for a
                                // result.
                                setResult( RESULT_OK );
                                finish();
                                break;
                            case "wrong_id":
                                showDialog( "\uc785\ub825\ud558\uc2e0 \uc544\uc774\ub514\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4." );
                                break;
                            case "wrong_password":
                                showDialog( "\uc544\uc774\ub514\uc640 \ube44\ubc00\ubc88\ud638\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4." );
                                break;
                            case "yet_certification":
                                showDialog( "\uc544\uc774\ub514\uac00 \uc778\uc99d\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4." );
                                break;
                            case "wrong_uuid":
                                showDialog( "\ub2e4\ub978 \uae30\uae30\uc5d0 \uc544\uc774\ub514\uac00 \ub4f1\ub85d\ub418\uc5b4\uc788\uc5b4\uc11c \ub85c\uadf8\uc778 \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4."
                                        + "\n" + "\uace0\uac1d\uc13c\ud130\uc5d0 \ubb38\uc758\ud574\uc8fc\uc138\uc694." );
                                break;
                            case "fail":
                                showDialog( "\uae30\ud0c0\uc0ac\uc720\ub85c \ub85c\uadf8\uc778\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4."
                                        + "\n" + "\uace0\uac1d\uc13c\ud130\uc5d0 \ubb38\uc758\ud574\uc8fc\uc138\uc694." );
                                break;
                            // Any other loginResult value ends up here.
                            default:
                                showDialog( "\uc54c \uc218 \uc5c6\ub294 \uc774\uc720\ub85c \ub85c\uadf8\uc778\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4."
                                        + "\n" + "\uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694." );
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure( int statusCode, Header[] headers, Throwable throwable,
                                       JSONObject errorResponse ) {
                    // The error response is appended as text below the message.
                    showDialog( "\ub85c\uadf8\uc778 \uc11c\ubc84 \ud1b5\uc2e0\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4." + "\n" + errorResponse );
                    super.onFailure( statusCode, headers, throwable, errorResponse );
                }

                @Override
                public void onFinish() {
                    rlProgress.setVisibility( View.GONE );
                    super.onFinish();
                }
            } );
        }
    };

    @Override
    public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
        // event is null when the call comes from an IME action rather than an enter key, so it is
        // checked before use.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            excuteLogin();
        }
        // Returning false also lets the editor run its default handling.
        return false;
    }

    public void myClickHandler( View v ) {
        Intent intentMoon;
        // Login runs the same checks as the editor action. The find and join buttons open
        // WebViewActivity with a MoonUrl address as the intent data.
        switch (v.getId()) {
            case R.id.ibLogin:
                excuteLogin();
                break;
            case R.id.ibUserFind:
                intentMoon = new Intent( Intent.ACTION_VIEW, MoonUrl.USER_FIND,
                        getApplicationContext(), WebViewActivity.class );
                startActivity( intentMoon );
                break;
            case R.id.ibUserJoin:
                intentMoon = new Intent( Intent.ACTION_VIEW, MoonUrl.USER_JOIN,
                        getApplicationContext(), WebViewActivity.class );
                startActivity( intentMoon );
                break;

            case R.id.ibBottom02:
                // Example: arriving with extra 2, tapping ibBottom02 starts nothing, while
                // ibBottom03 still opens DownloadedActivity.
                if (nRecentPage != 2) {
                    startActivity( new Intent( getApplicationContext(), MyClassActivity.class ) );
                }
                break;
            case R.id.ibBottom03:
                if (nRecentPage != 3) {
                    startActivity( new Intent( getApplicationContext(), DownloadedActivity.class ) );
                }
                break;
            case R.id.ibBottom04:
                if (nRecentPage != 4) {
                    startActivity( new Intent( getApplicationContext(), SettingActivity.class ) );
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Only the back key is intercepted, and returning true stops its default finish so the
        // dialog decides. All other keys go to the base handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder( this )
                    .setIcon( android.R.drawable.ic_dialog_alert )
                    .setTitle( "\uac00\ub78c \uc911\uad6d\uc5b4 \uc5f0\uad6c\uc18c" )
                    .setMessage( "\uc885\ub8cc\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?" )
                    .setPositiveButton( "\ud655\uc778",
                            new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog,
                                                     int whichButton ) {
                                    // On confirm, finishActivities runs, this screen finishes, and
                                    // PopupActivity is started from the application context.
                                    finishActivities();
                                    finish();
                                    startActivity( new Intent(
                                                    getApplicationContext(),
                                                    PopupActivity.class
                                            )
                                    );
                                }
                            } )
                    .setNegativeButton( "\ucde8\uc18c", null ).show();
            return true;
        } else
            return super.onKeyDown( keyCode, event );
    }
}
