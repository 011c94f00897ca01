/*
 * Groups receipt lines into header, content and footer lists and renders them for debugging, each
 * section in that order.
 */
package com.adyen.posregister;

import java.util.List;

public class Receipt {
	private List<ReceiptLine> header;
	private List<ReceiptLine> content;
	private List<ReceiptLine> footer;

	public List<ReceiptLine> getHeader() {
		return header;
	}

	public void setHeader(List<ReceiptLine> header) {
		this.header = header;
	}

	public List<ReceiptLine> getContent() {
		return content;
	}

	public void setContent(List<ReceiptLine> content) {
		this.content = content;
	}

	public List<ReceiptLine> getFooter() {
		return footer;
	}

	public void setFooter(List<ReceiptLine> footer) {
		this.footer = footer;
	}

	/**
	 * Each section heading is always written. A null list adds a "no ... available" line, and an
	 * empty list adds nothing under its heading. Otherwise each line contributes its own debug
	 * text in list order.
	 */
	public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nReceipt\n");
		sb.append("header\n");
		if(header != null)
			for(ReceiptLine rl:header)
				sb.append(rl.debug());
		else
			sb.append("no header available\n");
		sb.append("content\n");
		if(content != null)
			for(ReceiptLine rl:content)
				sb.append(rl.debug());
		else
			sb.append("no content available\n");
		sb.append("footer\n");
		if(footer != null)
			for(ReceiptLine rl:footer)
				sb.append(rl.debug());
		else
			sb.append("no footer available\n");
		return sb.toString();
	}

}
