package pl.renrarex.procesy5.model;

public final class Counts {
	public int first = 0;
	public int second = 0;
	public int third = 0;
	public int total = 0;
	public int limit = 0;
	public int revision = 0;

	public Counts() {}

	public Counts(int total, int limit, int first, int second, int third) {
		this.total = total;
		this.limit = limit;
		this.first = first;
		this.second = second;
		this.third = third;
		// Only this constructor normalizes; the copy constructor copies values as they are and
		// starts revision at 0.
		normalize();
	}

	public Counts(Counts countBy) {
		this.total = countBy == null? 0 : countBy.total;
		this.limit = countBy == null? 0 : countBy.limit;
		this.first = countBy == null? 0 : countBy.first;
		this.second = countBy == null? 0 : countBy.second;
		this.third = countBy == null? 0 : countBy.third;
	}

	/**
	 * Negative values become 0 and limit is raised to total. second and third are capped at total;
	 * first is only floored. Example: total 5, limit 3, second 8 gives limit 5, second 5.
	 */
	private void normalize() {
		if (this.first < 0) this.first = 0;

		if (this.total < 0) this.total = 0;
		if (this.limit < 0) this.limit = 0;
		if (this.total > this.limit) {
			this.limit = this.total;
		}

		if (this.second < 0) this.second = 0;
		else if (this.second > this.total) {
			this.second = this.total;
		}

		if (this.third < 0) this.third = 0;
		else if (this.third > this.total) {
			this.third = this.total;
		}
	}

	final void setFirst(int first) {
		// Does not normalize.
		this.first = first;
		++this.revision;
	}

	public final void add(Counts countBy, boolean normalize) {
		this.total += countBy.total;
		this.limit += countBy.limit;
		this.first += countBy.first;
		this.second += countBy.second;
		this.third += countBy.third;
		if (normalize) {
			normalize();
		}
		// Revision grows even when normalize is false.
		++this.revision;
	}

	public final boolean isNonZero() {
		// Without normalizing, negative values also count as non-zero.
		return this.total != 0 || this.first != 0 || this.limit != 0 || this.third != 0 || this.second != 0;
	}

	public final void subtract(Counts countBy, boolean normalize) {
		this.first -= countBy.first;
		this.second -= countBy.second;
		this.third -= countBy.third;
		this.total -= countBy.total;
		this.limit -= countBy.limit;
		if (normalize) {
			normalize();
		}
		++this.revision;
	}

	public final boolean hasPartial() {
		return this.second != 0 || this.first != 0 || this.third != 0;
	}


	public final int sumOfSecondAndThird() { return this.second + this.third; }
}
