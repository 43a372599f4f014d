/*
 * Holds one exchange-rate entry as plain strings: sale and buy rates for a currency code against a
 * base currency code. Each has a getter and a setter, with no parsing or checks.
 */
package ua.renlalix.liqpay.model;

public class ExchangeRates {

	private String sale;

	private String buy;

	private String baseCCY;

	private String ccy;

	public void setCCY(String ccy) {
		this.ccy = ccy;
	}

	public String getCCY() {
		return ccy;
	}

	public void setBuy(String buy) {
		this.buy = buy;
	}

	public String getBuy() {
		return buy;
	}

	public void setBaseCCY(String baseCCY) {
		this.baseCCY = baseCCY;
	}

	public String getBaseCCY() {
		return baseCCY;
	}

	public void setSale(String sale) {
		this.sale = sale;
	}

	public String getSale() {
		return sale;
	}

}
