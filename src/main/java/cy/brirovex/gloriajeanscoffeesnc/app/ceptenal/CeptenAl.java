/*
 * Shows a list of categories fetched from the server under a header image. The header text comes
 * from the "title" intent extra. Connection posts the request, parses the XML into MenuItem
 * records and the part2 image URI, and then onPostExecute sets up the image and the lazy adapter.
 * Tapping a row starts one of two activities, chosen by the item's sub value.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.ceptenal;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.facebook.drawee.view.SimpleDraweeView;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.MenuItem;
import tr.brirovex.extras.TransparentProgressDialog;

public class CeptenAl extends Activity {
	
	Activity m_activity;
	private ListView list;
	private lazy adapter;
	private SimpleDraweeView img;
	private View view1, view2;
	private TransparentProgressDialog pd;
	public ArrayList<MenuItem> results;
	public String[] part1;
	public String part2;
	private String baslik;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity=this;
		
		// Both getExtras() and the "title" extra have to be supplied by the caller.
		baslik=getIntent().getExtras().getString("title");
		pd=new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		setContentView(R.layout._z_cepten_al);
		
		// The stub has to be inflated first, because the lookups below find views in the top-bar
		// layout it brings in.
		ViewStub stub=(ViewStub) findViewById(R.id.lay_stub);
		stub.setLayoutResource(R.layout._b_top_img_txt_emp);
		stub.inflate();
		
			TextView tv_baslik=(TextView) findViewById(R.id.tv_baslik);
			tv_baslik.setText(baslik);
			tv_baslik.setTextColor(getResources().getColor(R.color.a_white11));
			
			LinearLayout top_left = (LinearLayout)findViewById(R.id.top_left);
			top_left.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			ImageView img_left=(ImageView) findViewById(R.id.img_left);
			img_left.setImageResource(R.drawable.b_prew);
			
		view1=(View) findViewById(R.id.view1);
		view2=(View) findViewById(R.id.view2);
		img=(SimpleDraweeView) findViewById(R.id.img);
		list=(ListView) findViewById(R.id.list);
		pd.show();
		new Connection().execute("");
	}
	
	class Connection extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
				// The list is replaced on each run, and the adapter reads this field directly.
				results=new ArrayList<MenuItem>();
	    		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
	    		nameValuePairs.add(new Pair<>("param1",APP.base64Encode(APP.main_user!=null?APP.main_user.id:"0")));
	    		nameValuePairs.add(new Pair<>("param2",APP.base64Encode(APP.language_id)));
	    		nameValuePairs.add(new Pair<>("param3",APP.base64Encode("A")));
	    		String response = APP.post1(nameValuePairs, APP.path+"/cart_controls/get_ceptenal_category_data_list.php");
	    		if(response!=null && !response.contentEquals("fail")){
	    			try {
	    				DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	    				// response.getBytes() encodes using the platform's default charset.
	    				Document doc = dBuilder.parse(new ByteArrayInputStream(response.getBytes()));
	    				NodeList nl = doc.getElementsByTagName("row");
	    				for (int j = 0; j < nl.getLength(); j++) {
	    					// The loop body does not use j, because values are read through
	    					// APP.getElement on the whole document. When there are no rows, part1
	    					// stays null, the next check throws, and the task returns "false".
	    					part1=APP.base64Decode(APP.getElement(doc, "part1")).split("\\[##\\]");
	    					part2=APP.base64Decode(APP.getElement(doc, "part2"));
	    				}
	    				if(!part1[0].contentEquals("")){
	    					for(int k=0; k<part1.length; k++){
	    						// Each "[##]" record is split on "[#]" into up to six MenuItem
	    						// fields, with "" for any that are missing.
	    						String[] parts=part1[k].split("\\[#\\]");
	    						MenuItem menuItem = new MenuItem(parts.length>0?parts[0]:"", parts.length>1?parts[1]:"", 
	    								parts.length>2?parts[2]:"", parts.length>3?parts[3]:"", parts.length>4?parts[4]:"", 
	    								parts.length>5?parts[5]:"");
	    						results.add(menuItem);
	    					}
	    				}
	    				return "true";
					} catch (Exception e) {
						// Parse errors are only printed and then fall through to "false".
						e.printStackTrace();
					} 
	    		}
	    		return "false";
		}
		@Override
		protected void onPostExecute(String result) {
			if(pd!=null)
				pd.dismiss();
			if (result.contentEquals("true")){
				// part2 from the response is used as the header image URI, and the image gets a
				// pulse animation.
				img.setImageURI(part2);
				Animation myFadeInAniez = AnimationUtils.loadAnimation(m_activity, R.anim.pulse);
				img.startAnimation(myFadeInAniez);
				// A new adapter is created on each success, reading results as filled by
				// doInBackground.
				adapter=new lazy();
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}else
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_tekrar_deneyiniz));
		}
	}
	
	public class lazy extends BaseAdapter {
		private LayoutInflater inflater=null;
	    public lazy() {
	        inflater = LayoutInflater.from(m_activity);
		}
	    
	    public int getCount() {
	        return results.size();
	    }
	    public MenuItem getItem(int i) {
	        return results.get(i);
	    }
	    public long getItemId(int i) {
	        return i;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
	        MenuItem item = results.get(position);
	        // A new row is inflated on every call, and convertView is not reused.
	        View vi = inflater.inflate(R.layout._c_item_ceptenal_category, null);
	        TextView name = (TextView)vi.findViewById(R.id.name);
	        SimpleDraweeView item_img = (SimpleDraweeView) vi.findViewById(R.id.img);
	        
	        name.setText(item.getTitle());
        	item_img.setImageURI(item.getImage());
	        vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// "PRESENTMODALCREATEYOUROWNVIEW" opens CeptenAlMakeOwn with the item's title.
					// "PRESENTMODALOTHERS" opens CeptenAlCategories with the s_ceptenal string as
					// its title. Any other value does nothing.
					if(item.getSub().contentEquals("PRESENTMODALCREATEYOUROWNVIEW")){
						startActivity(new Intent(m_activity, CeptenAlMakeOwn.class).putExtra("title", item.getTitle()));
					}else if(results.get(position).getSub().contentEquals("PRESENTMODALOTHERS")){
						startActivity(new Intent(m_activity, CeptenAlCategories.class).putExtra("title", getString(R.string.s_ceptenal)));
					}
				}
			});
	        return vi;
	    }
	    
		public class ViewHolder{
			SimpleDraweeView img;
	        TextView name;
	    }
	}
}
