/*
 * Mutable tally of added, edited and deleted items with a total and a limit. add and subtract
 * combine two tallies field by field and can clamp the result with normalize. add, subtract and
 * setAdded each bump revision so holders can notice changes.
 */
package pl.renrarex.procesy5.model;

public final class Counts {
	public int added = 0;
	public int edited = 0;
	public int deleted = 0;
	public int total = 0;
	public int limit = 0;
	public int revision = 0;

	public Counts() {}

	public Counts(int total, int limit, int added, int edited, int deleted) {
		this.total = total;
		this.limit = limit;
		this.added = added;
		this.edited = edited;
		this.deleted = deleted;
		normalize();
	}

	/**
	 * A null source gives all zeros; revision is not copied and starts at 0.
	 */
	public Counts(Counts countBy) {
		this.total = countBy == null? 0 : countBy.total;
		this.limit = countBy == null? 0 : countBy.limit;
		this.added = countBy == null? 0 : countBy.added;
		this.edited = countBy == null? 0 : countBy.edited;
		this.deleted = countBy == null? 0 : countBy.deleted;
	}

	/**
	 * Negative values become 0 and limit is raised to total. edited and deleted are capped at total;
	 * added is only floored. Example: total 5, limit 3, edited 8 gives limit 5, edited 5.
	 */
	private void normalize() {
		if (this.added < 0) this.added = 0;

		if (this.total < 0) this.total = 0;
		if (this.limit < 0) this.limit = 0;
		if (this.total > this.limit) {
			this.limit = this.total;
		}

		if (this.edited < 0) this.edited = 0;
		else if (this.edited > this.total) {
			this.edited = this.total;
		}

		if (this.deleted < 0) this.deleted = 0;
		else if (this.deleted > this.total) {
			this.deleted = this.total;
		}
	}

	final void setAdded(int added) {
		this.added = added;
		++this.revision;
	}

	/**
	 * countBy must not be null. Without normalize the sums stay unclamped. Example: total 5 with
	 * edited 4 plus total 3 with edited 6 gives edited 10, and normalize caps it at 8.
	 */
	public final void add(Counts countBy, boolean normalize) {
		this.total += countBy.total;
		this.limit += countBy.limit;
		this.added += countBy.added;
		this.edited += countBy.edited;
		this.deleted += countBy.deleted;
		if (normalize) {
			normalize();
		}
		++this.revision;
	}

	public final boolean isNonZero() {
		return this.total != 0 || this.added != 0 || this.limit != 0 || this.deleted != 0 || this.edited != 0;
	}

	/**
	 * Subtracting can push fields below zero. Passing true floors them at 0, raises limit to total
	 * and caps edited and deleted at the new total.
	 */
	public final void subtract(Counts countBy, boolean normalize) {
		this.added -= countBy.added;
		this.edited -= countBy.edited;
		this.deleted -= countBy.deleted;
		this.total -= countBy.total;
		this.limit -= countBy.limit;
		if (normalize) {
			normalize();
		}
		++this.revision;
	}

	public final boolean hasPartial() {
		return this.edited != 0 || this.added != 0 || this.deleted != 0;
	}


	public final int sumOfEditedAndDeleted() { return this.edited + this.deleted; }
}
