/*
 * Lets the user pick a gallery image and save it as a PNG at a path typed into a text field, with
 * an ad banner tied to the activity lifecycle. Picking goes through onActivityResult, which turns
 * the content URI into a file path using the media store and suggests that path plus ".png" as the
 * output. Convert reads the output field on the UI thread, disables Select and Convert, then runs
 * mConvert on a new thread. Each return path of that runnable calls cancelConverting, which
 * re-enables the buttons and hides the progress bar through runOnUiThread. The third button opens
 * the written file in another app.
 */
package adam.image2png;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Main extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Request code for the gallery pick; onActivityResult ignores results carrying any other code.
	 */
	private static final int SELECT_IMAGE = 1000;
	
	private Button btnSelect, btnConvert, btnOCF;
	private EditText inputImage, inputOFile;
	private ProgressBar mProgressBar;
	/**
	 * mFilePath is set by a successful pick and mOutputPath by pressing Convert; mConvert reads
	 * both from its worker thread.
	 */
	private String mFilePath, mOutputPath;
	
	private AdView mAdView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Init();
		InitAds();
	}
	
	private void Init(){
		this.btnSelect = (Button) this.findViewById(R.id.btnSelect);
		this.btnConvert = (Button) this.findViewById(R.id.btnConvert);
		this.btnOCF = (Button) this.findViewById(R.id.btnOCF);
		this.btnSelect.setOnClickListener(this);
		this.btnConvert.setOnClickListener(this);
		this.btnOCF.setOnClickListener(this);
		inputImage = (EditText) this.findViewById(R.id.inputImage);
		inputOFile = (EditText) this.findViewById(R.id.inputOFile);
		this.mProgressBar = (ProgressBar) this.findViewById(R.id.progressBar);
	}
	
	private void InitAds(){
		this.mAdView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    this.mAdView.loadAd(adRequest);
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(btnSelect)){
			Intent intent = new Intent(Intent.ACTION_PICK);			
			intent.setType("image/*");		
			startActivityForResult(intent, SELECT_IMAGE);
		} else if(v.equals(btnConvert)){
			this.mOutputPath = inputOFile.getText().toString();
			// An empty output field stops here, before the buttons are disabled or any thread
			// starts.
			if(this.mOutputPath == null || this.mOutputPath.length() <= 0){
				Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
				return;
			}
			// Keeps a second conversion from starting while one runs; cancelConverting turns both
			// buttons back on.
			this.btnSelect.setEnabled(false);
			this.btnConvert.setEnabled(false);
			new Thread(this.mConvert).start();
		} else if(v.equals(btnOCF)){			
			// mOutputPath stays null until Convert has been pressed at least once.
			if(this.mOutputPath == null) return;
			File f = new File(this.mOutputPath);
			if(f.exists()){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(f), "image/*");
				// The catch covers the case where no installed app handles viewing the image.
				try {
					startActivity(intent);
				} catch(Exception e){
					popup(R.string.error_occurred);
				}
			}
		}			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_IMAGE) {
	        if(resultCode == Activity.RESULT_OK){  			
	            Uri selectedImage = data.getData();
	            this.mFilePath = getPathByUri(selectedImage);
	   				if(this.mFilePath == null){
	   					Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
	   				} else {				
	   					inputImage.setText(this.mFilePath);
	   					// For example, picking /sdcard/DCIM/a.jpg suggests /sdcard/DCIM/a.jpg.png
	   					// as the output.
	   					inputOFile.setText(this.mFilePath + ".png");
	   				}
	   					
	          } else {  				
	        	  Toast.makeText(this, R.string.error_no_file, Toast.LENGTH_LONG).show();
	          }
		}
	}
	
	/**
	 * Reads the MediaStore DATA column of the first row for the URI. Any exception, such as a null
	 * cursor or an empty result, closes the cursor if one was opened and returns null.
	 */
	private String getPathByUri(Uri _uri){
		String result;
		Cursor cursor = null;
		try {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(_uri, filePathColumn, null,
		    												null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		    result = cursor.getString(columnIndex);
		    cursor.close();
		} catch(Exception e){
			if(cursor != null) cursor.close();
			return null;
		}
		
		return result;
	}
	
	private void popup(int res){
		Toast.makeText(this, res, Toast.LENGTH_LONG).show();	
	}

	/**
	 * Lets the worker thread show a toast by posting it to the UI thread.
	 */
	private void popupThread(final int res){
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Main.this.popup(res);				
			}			
		});
	}
	
	private void progressBarVis(final boolean v){
        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if(v){
                	mProgressBar.setVisibility(ProgressBar.VISIBLE);
                } else {
                	mProgressBar.setVisibility(ProgressBar.GONE);
                }
            }           
        });
    }
	
	private void cancelConverting(){ cancelConverting(true); }
	
	private void enableBtnThread(final Button btn, final boolean e){
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				btn.setEnabled(e);					
			}			
		});
	}
	
	/**
	 * With clear set, it forgets the picked source and empties the input field. The UI changes are
	 * posted in call order, so btnOCF is disabled and then enabled, and it ends up enabled.
	 */
	private void cancelConverting(boolean clear){
		if(clear){
			this.mFilePath = null;
			enableBtnThread(btnOCF, false);
			setETextThread(inputImage, "");
		}		
		enableBtnThread(btnSelect, true);
		enableBtnThread(btnConvert, true);
		enableBtnThread(btnOCF, true);
		progressBarVis(false);
	}
	
	private void setEText(EditText et, String str){
		et.setText(str);
	}
	
	private void setETextThread(final EditText et, final String str){
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				setEText(et, str);					
			}			
		});
	}
	
	/**
	 * Runs on a background thread. It decodes the source, creates the output file, opens a stream
	 * to it and writes the bitmap as PNG.
	 */
	private Runnable mConvert = new Runnable(){
		@Override
		public void run() {			
			progressBarVis(true);
			
			Bitmap bm = null;			
			try {
				bm = BitmapFactory.decodeFile(mFilePath);
			} catch(Exception e){
				cancelConverting();
				popupThread(R.string.error_occurred);
				return;
			}
			
			if(bm == null){
				cancelConverting();
				popupThread(R.string.error_occurred);
				return;
			}
			
			File outfile = new File(mOutputPath);
			
			try {
				// createNewFile returns false when the file already exists, so an existing output
				// file is never overwritten and the user sees error_create_empty_file.
				if(!outfile.createNewFile()){
					cancelConverting();
                	popupThread(R.string.error_create_empty_file);
                	return;
				}
			} catch (Exception e){
				cancelConverting();
                popupThread(R.string.error_create_empty_file);
                Log.e("DEBUG", "err1: " + e.getLocalizedMessage());
                return;
			}			
			
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(outfile);				
			} catch(FileNotFoundException e){
				cancelConverting();
				popupThread(R.string.error_no_os);
				return;
			}
			
			try {
				// PNG is lossless, so the quality value has no effect.
				// compress returns false rather than throwing when the write fails.
				if(!bm.compress(Bitmap.CompressFormat.PNG, 100, os)) throw new IOException("compress failed");
			} catch(Exception e){
				// The stream is closed on failure and close errors are ignored. The newly created
				// file stays on disk.
				try {
					os.close();
				} catch(IOException e2){}
				cancelConverting();
				popupThread(R.string.error_cannot_convert);
				return;
			}
			
			try {
				os.close();
			} catch(IOException e){}
			
			// Success also clears the source path, so the user must pick a new image before
			// converting again.
			cancelConverting();
			popupThread(R.string.success_convert);
		}		
	};
	
	@Override
	public void onResume() {		
	    super.onResume();
	    if (mAdView != null) {
	    	mAdView.resume();
	    }
	}
	
	@Override
	public void onPause() {
	    // The ad is paused before the superclass call, and in onDestroy it is destroyed before
	    // that call.
	    if (mAdView != null) {
	    	mAdView.pause();
	    }
	    super.onPause();
	}
	
	@Override
	public void onDestroy() {
	    if (mAdView != null) {
	    	mAdView.destroy();
	    }
	    super.onDestroy();
	}
}
