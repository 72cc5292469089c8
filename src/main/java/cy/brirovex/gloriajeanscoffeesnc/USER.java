package cy.brirovex.gloriajeanscoffeesnc;

/**
 * The signed-in user. It is kept as JSON (Gson) in APP.myPrefs under "USER" and read back by APP
 * when the app starts. profile and chat are the friendship privacy flags ("1" closes them).
 */
public class USER {
	public String id, name, surname, email, image, mobile, city, birth, pass;
	public String profile = "0", chat = "0";

	public USER() {
	}

	public USER(String id, String name, String surname, String email, String image, String mobile,
			String city, String birth, String pass) {
		this.id = id;
		this.name = name;
		this.surname = surname;
		this.email = email;
		this.image = image;
		this.mobile = mobile;
		this.city = city;
		this.birth = birth;
		this.pass = pass;
	}

	public String getId() { return id; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	public void setPass(String pass) { this.pass = pass; }
	public String getProfile() { return profile == null ? "0" : profile; }
	public void setProfile(String profile) { this.profile = profile; }
	public String getChat() { return chat == null ? "0" : chat; }
	public void setChat(String chat) { this.chat = chat; }
}
