/*
 * Holds one advertising poster's title, link and image address; they are only set here, never read
 * back.
 */
package cn.sydatro.domain;

/**
 * An advertising poster: its title, the page it links to and its image.
 */
public class AppPoster {

	private String title;
	private String link;
	private String imglink;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setImglink(String imglink) {
		this.imglink = imglink;
	}
}
